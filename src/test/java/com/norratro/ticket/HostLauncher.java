package com.norratro.ticket;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** A host app's game launcher: keeps the calls that are the host's own. */
class HostLauncher extends AbstractGameLauncher {
    final List<String> calls = new ArrayList<String>();

    HostLauncher(Context context) {
        super(context);
    }

    @Override
    public void launchCurrentApp() {
        calls.add("launchCurrentApp");
    }

    @Override
    public void setOffline(boolean isEnabled) {
        calls.add("setOffline");
    }
}

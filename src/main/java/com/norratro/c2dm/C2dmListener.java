/*
 * Declares the callbacks a push-messaging component supplies: checking and sending a registration
 * id, setup and reset, deciding whether it can handle an intent and handling it, and reacting to
 * messages or registration errors.
 */
package com.norratro.c2dm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public abstract interface C2dmListener
{

    public abstract boolean isRegisteredWith(Context context, String registrationId);

    public abstract void initialize(Context context);

    public abstract void reset();

    public abstract boolean canHandle(Context context, Intent intent);

    public abstract void handleIntent(Context context, Intent intent, int startId);

    /**
     * Declared to throw IOException, so every caller has to handle a failed send.
     */
    public abstract void sendRegistration(Context context, String registrationId) throws IOException;

    public abstract void onMessage(Context context, Intent intent);

    public abstract void onRegistrationError(Context context, String error);
}

package com.norratro.asia;

import android.content.Context;

import com.norratro.utils.service.UniqueIdUtil;
import com.norratro.utils.service.UserPrefStore;

/**
 * Login session kept on the device
 */
class SessionInfo {
    private final UserPrefStore store;

    SessionInfo(String path) {
        this.store = new UserPrefStore(path);
    }

    /**
     * @param context context
     * @return what the support needs to find the user
     */
    String getSupportInfo(Context context) {
        return "Device ID: " + UniqueIdUtil.getUniqueID(context) + "\n";
    }

    /**
     * Clears the session ID.
     */
    void clear() {
        this.store.put("lsik", "", this.store.getDefaultKey());
    }
}

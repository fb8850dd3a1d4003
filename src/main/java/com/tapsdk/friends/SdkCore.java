package com.tapsdk.friends;

import android.app.Activity;

import com.tapsdk.bootstrap.account.TDSUser;

/**
 * Ready once init has run and a player is signed in.
 */
public class SdkCore {
    private static final SdkCore INSTANCE = new SdkCore();

    private volatile boolean initialized;

    public static SdkCore getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        initialized = true;
    }

    public boolean isReady() {
        return initialized && TDSUser.currentUser() != null;
    }
}

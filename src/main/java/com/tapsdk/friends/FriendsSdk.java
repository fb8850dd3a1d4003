package com.tapsdk.friends;

import android.app.Activity;

import com.tds.common.entities.TapConfig;

/**
 * The game starts friends here, once; then it calls {@link FriendsManager#getInstance()}.
 */
public class FriendsSdk {

    public static void init(Activity activity, TapConfig config) {
        FriendsManager.getInstance().initialize(activity, config);
    }
}

/*
 * GETs the friends settings through ApiClient and builds FriendSettings from the answer. A missing
 * enabled, ttl or cache field throws in that constructor and reaches onError.
 */
package com.tapsdk.friends.service;

import com.tapsdk.friends.FriendCallback;
import com.tapsdk.friends.entities.FriendSettings;
import com.tapsdk.friends.net.ApiClient;

public class FriendSettingsService {
    private static final FriendSettingsService INSTANCE = new FriendSettingsService();

    public static FriendSettingsService getInstance() {
        return INSTANCE;
    }

    public void fetchSettings(FriendCallback<FriendSettings> callback) {
        ApiClient.request("/friends/settings", null, FriendSettings::new, callback::onSuccess, callback::onError);
    }
}

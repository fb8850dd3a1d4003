/*
 * Reads a user's id and online flag from JSON. A missing key gives an empty id or false.
 */
package com.tapsdk.friends.entities;

import org.json.JSONObject;

public class FriendStatus {
    public final String userId;
    public final boolean online;

    public FriendStatus(JSONObject json) {
        userId = json.optString("user_id");
        online = json.optBoolean("online");
    }
}

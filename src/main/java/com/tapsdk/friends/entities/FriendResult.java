/*
 * Reads a friend record from a JSON answer. Each of friend_id, alias, tag, state and source
 * becomes null when its key is absent.
 */
package com.tapsdk.friends.entities;

import org.json.JSONObject;

/**
 * The stored record of one friend after a change.
 */
public class FriendResult {
    public final String friendId;
    public final String alias;
    public final String tag;
    public final String state;
    public final String source;

    public FriendResult(JSONObject json) {
        friendId = json.optString("friend_id", null);
        alias = json.optString("alias", null);
        tag = json.optString("tag", null);
        state = json.optString("state", null);
        source = json.optString("source", null);
    }
}

/*
 * Reads a group's id, name, source and member ids from a JSON answer. The three string fields
 * become null when their keys are absent.
 */
package com.tapsdk.friends.entities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A friend group as the server stores it.
 */
public class RelationResult {
    public final String groupId;
    public final String groupName;
    public final List<String> friendIds = new ArrayList<>();
    public final String source;

    public RelationResult(JSONObject json) {
        groupId = json.optString("group_id", null);
        groupName = json.optString("group_name", null);
        source = json.optString("source", null);
        JSONArray ids = json.optJSONArray("friend_ids");
        // A missing friend_ids array leaves friendIds empty. Each element is read with optString,
        // so a number becomes its string form.
        for (int i = 0; ids != null && i < ids.length(); i++) {
            friendIds.add(ids.optString(i));
        }
    }
}

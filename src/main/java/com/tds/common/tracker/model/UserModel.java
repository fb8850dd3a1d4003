/*
 * Public user fields, assigned directly, that writeTo copies into a JSON object under snake_case
 * keys, skipping nulls.
 */
package com.tds.common.tracker.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserModel {
    public String tdsUserId;
    public String taptapOpenId;
    public String tdsUserName;

    public void writeTo(JSONObject json) throws JSONException {
        json.put("tds_user_id", tdsUserId).put("taptap_open_id", taptapOpenId).put("tds_user_name", tdsUserName);
    }
}

/*
 * Collects the four login fields of a tracked event through chainable setters, each returning the
 * same instance, and copies them into a caller's JSON object in one writeTo call.
 */
package com.tds.common.tracker.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginModel {
    private String loginType;
    private String loginAction;
    private String loginSessionId;
    private String loginErrorMsg;

    public LoginModel withLoginType(String loginType) {
        this.loginType = loginType;
        return this;
    }

    public LoginModel withLoginAction(String loginAction) {
        this.loginAction = loginAction;
        return this;
    }

    public LoginModel withLoginSessionId(String loginSessionId) {
        this.loginSessionId = loginSessionId;
        return this;
    }

    public LoginModel withLoginErrorMsg(String loginErrorMsg) {
        this.loginErrorMsg = loginErrorMsg;
        return this;
    }

    /**
     * org.json's put removes the key when the value is null, so any field never set leaves no
     * entry rather than a null one.
     */
    public void writeTo(JSONObject json) throws JSONException {
        json.put("login_type", loginType).put("login_action", loginAction)
                .put("login_session_id", loginSessionId).put("login_error_msg", loginErrorMsg);
    }
}

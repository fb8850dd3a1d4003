// Stand-in for the sign-in SDK's event: the authorization page was left.
package com.taptap.sdk.tracker.event;

public class AuthorizationBackEvent {
    private final String authorizationType;

    public AuthorizationBackEvent(String authorizationType) {
        this.authorizationType = authorizationType;
    }

    public String getAuthorizationType() {
        return authorizationType;
    }
}

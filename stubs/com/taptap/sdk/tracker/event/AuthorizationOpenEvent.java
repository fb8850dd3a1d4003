// Stand-in for the sign-in SDK's event: the authorization page was opened.
package com.taptap.sdk.tracker.event;

public class AuthorizationOpenEvent {
    private final String authorizationType;

    public AuthorizationOpenEvent(String authorizationType) {
        this.authorizationType = authorizationType;
    }

    public String getAuthorizationType() {
        return authorizationType;
    }
}

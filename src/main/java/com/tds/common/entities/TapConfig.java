package com.tds.common.entities;

/**
 * The game's client id and token, and the URL of the cloud's server that the SDK talks to.
 */
public class TapConfig {
    public final String clientId;
    public final String clientToken;
    public final String serverUrl;

    public TapConfig(String clientId, String clientToken, String serverUrl) {
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.serverUrl = serverUrl;
    }
}

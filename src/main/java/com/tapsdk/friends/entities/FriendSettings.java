package com.tapsdk.friends.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's friends settings, valid for their time-to-live from when they were fetched.
 */
public class FriendSettings {
    private final boolean enabled;
    private final long expiresAt;
    private final CacheConfig cacheConfig;

    public FriendSettings(JSONObject json) throws JSONException {
        enabled = json.getBoolean("enabled");
        expiresAt = System.currentTimeMillis() + json.getLong("ttl") * 1000;
        JSONObject cache = json.getJSONObject("cache");
        cacheConfig = new CacheConfig(cache.getInt("max_size"), cache.getLong("expire_seconds"));
    }

    public boolean isValid() {
        return System.currentTimeMillis() < expiresAt;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public CacheConfig getCacheConfig() {
        return cacheConfig;
    }

    /**
     * The look-up cache's limits: how many entries, and for how long each.
     */
    public static class CacheConfig {
        public final int maxSize;
        public final long expireSeconds;

        public CacheConfig(int maxSize, long expireSeconds) {
            this.maxSize = maxSize;
            this.expireSeconds = expireSeconds;
        }
    }
}

/*
 * Caches FriendEntry by code, with a per-entry expiry and a size cap that applyCacheConfig sets.
 * Once the map grows past maxSize, entries leave in insertion order. get treats an expired entry
 * as missing but does not remove it. Every method synchronizes on the single instance.
 */
package com.tapsdk.friends.service;

import com.tapsdk.friends.entities.FriendEntry;
import com.tapsdk.friends.entities.FriendSettings;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The looked-up users by code, within the limits the settings give; none are kept until then.
 */
public class FriendCacheService {
    private static final FriendCacheService INSTANCE = new FriendCacheService();

    private final LinkedHashMap<String, FriendEntry> entries = new LinkedHashMap<>();
    private final Map<String, Long> expiresAt = new HashMap<>();
    /**
     * Both stay 0 until applyCacheConfig runs, so until then put evicts each entry straight away
     * and nothing is kept.
     */
    private int maxSize;
    private long expireMillis;

    public static FriendCacheService getInstance() {
        return INSTANCE;
    }

    public synchronized void applyCacheConfig(FriendSettings.CacheConfig config) {
        maxSize = config.maxSize;
        expireMillis = config.expireSeconds * 1000;
    }

    public synchronized FriendEntry get(String code) {
        Long expires = expiresAt.get(code);
        return expires != null && expires > System.currentTimeMillis() ? entries.get(code) : null;
    }

    public synchronized void put(String code, FriendEntry entry) {
        entries.put(code, entry);
        expiresAt.put(code, System.currentTimeMillis() + expireMillis);
        // Putting a code again keeps its original position, because an insertion-ordered
        // LinkedHashMap does not move existing keys. For example, with maxSize 2, putting a, b, a,
        // c evicts a.
        while (entries.size() > maxSize) {
            String eldest = entries.keySet().iterator().next();
            entries.remove(eldest);
            expiresAt.remove(eldest);
        }
    }

    public synchronized void clear() {
        entries.clear();
        expiresAt.clear();
    }
}

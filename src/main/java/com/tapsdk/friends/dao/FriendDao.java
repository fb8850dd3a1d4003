/*
 * Holds one shared concurrent map of FriendEntry by string key. Its only operation is clear, which
 * empties it.
 */
package com.tapsdk.friends.dao;

import com.tapsdk.friends.entities.FriendEntry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FriendDao {
    private static final FriendDao INSTANCE = new FriendDao();

    private final Map<String, FriendEntry> entries = new ConcurrentHashMap<>();

    public static FriendDao getInstance() {
        return INSTANCE;
    }

    public void clear() {
        entries.clear();
    }
}

/*
 * Holds its own shared concurrent map of FriendEntry by string key, apart from FriendDao's. Its
 * only operation is clear, which empties it.
 */
package com.tapsdk.friends.dao;

import com.tapsdk.friends.entities.FriendEntry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FriendRequestDao {
    private static final FriendRequestDao INSTANCE = new FriendRequestDao();

    private final Map<String, FriendEntry> entries = new ConcurrentHashMap<>();

    public static FriendRequestDao getInstance() {
        return INSTANCE;
    }

    public void clear() {
        entries.clear();
    }
}

/*
 * Collects FriendEventListener instances in a copy-on-write list and hands out one combined
 * listener. getListener copies the list at that moment, so listeners added or cleared later do not
 * change a combined listener already handed out. Calls reach listeners in the order they were
 * added, and one that throws stops the rest.
 */
package com.tapsdk.friends.service;

import com.tapsdk.friends.FriendEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FriendListService {
    private static final FriendListService INSTANCE = new FriendListService();

    private final List<FriendEventListener> listeners = new CopyOnWriteArrayList<>();

    public static FriendListService getInstance() {
        return INSTANCE;
    }

    public void addListener(FriendEventListener listener) {
        listeners.add(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    /**
     * One listener that passes each call to every listener added by now; null when there is none.
     */
    public FriendEventListener getListener() {
        if (listeners.isEmpty()) {
            return null;
        }
        final List<FriendEventListener> added = new ArrayList<>(listeners);
        return (success, roleName, error) -> {
            for (FriendEventListener listener : added) {
                listener.onInvitationHandled(success, roleName, error);
            }
        };
    }
}

/*
 * Keeps one random UUID string per integer slot in a process-wide singleton backed by a concurrent
 * map, so slots can be read and changed from several threads.
 */
package com.tds.common.tracker.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One random session id a slot, from registerSession until unRegisterSession.
 */
public class SessionIdManager {
    private static final SessionIdManager INSTANCE = new SessionIdManager();

    private final Map<Integer, String> sessions = new ConcurrentHashMap<>();

    public static SessionIdManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registering again replaces the slot's id with a fresh UUID; getSessionId answers null for a
     * slot never registered or already removed.
     */
    public void registerSession(int slot) {
        sessions.put(slot, UUID.randomUUID().toString());
    }

    public String getSessionId(int slot) {
        return sessions.get(slot);
    }

    public void unRegisterSession(int slot) {
        sessions.remove(slot);
    }
}

/*
 * Pairs a TDSUser with that user's FriendStatus, both fixed at construction. FriendQueryService
 * builds these from the server's user and status objects.
 */
package com.tapsdk.friends.entities;

import com.tapsdk.bootstrap.account.TDSUser;

/**
 * A user and their friend status.
 */
public class FriendEntry {
    private final TDSUser user;
    private final FriendStatus status;

    public FriendEntry(TDSUser user, FriendStatus status) {
        this.user = user;
        this.status = status;
    }

    public TDSUser getUser() {
        return user;
    }

    public FriendStatus getStatus() {
        return status;
    }
}

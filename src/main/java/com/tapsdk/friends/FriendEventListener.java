package com.tapsdk.friends;

public interface FriendEventListener {
    /**
     * An invitation was acted on: a friend request to the inviter was sent, or it failed with error.
     */
    void onInvitationHandled(boolean success, String roleName, ApiError error);
}

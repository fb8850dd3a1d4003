package com.tapsdk.friends.entities;

/**
 * The signed-in user's record of one friend: what modifyFriendInfo and the update calls change.
 */
public class FriendTarget {
    public String friendId;
    public String alias;
    public String tag;
    public String state;
}

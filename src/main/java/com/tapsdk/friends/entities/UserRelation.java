package com.tapsdk.friends.entities;

import java.util.List;

/**
 * One of the signed-in user's friend groups.
 */
public class UserRelation {
    public String groupId;
    public String groupName;
    public List<String> friendIds;
}

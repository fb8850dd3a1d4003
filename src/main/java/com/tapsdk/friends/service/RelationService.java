/*
 * Each group call posts the relation's id, name, member ids and the source to
 * /friends/groups/<action> through ApiClient, and answers with the group as a RelationResult. The
 * four public methods differ only in the action path segment.
 */
package com.tapsdk.friends.service;

import com.tapsdk.friends.FriendCallback;
import com.tapsdk.friends.entities.RelationResult;
import com.tapsdk.friends.entities.UserRelation;
import com.tapsdk.friends.net.ApiClient;

/**
 * The signed-in user's friend groups: update stores a whole group, modify changes the given fields.
 */
public class RelationService {
    private static final RelationService INSTANCE = new RelationService();

    public static RelationService getInstance() {
        return INSTANCE;
    }

    public void queryGroupInfo(UserRelation relation, String source, FriendCallback<RelationResult> callback) {
        group("query", relation, source, callback);
    }

    public void updateGroupInfo(UserRelation relation, String source, FriendCallback<RelationResult> callback) {
        group("update", relation, source, callback);
    }

    public void deleteGroupInfo(UserRelation relation, String source, FriendCallback<RelationResult> callback) {
        group("delete", relation, source, callback);
    }

    public void modifyGroup(UserRelation relation, String source, FriendCallback<RelationResult> callback) {
        group("modify", relation, source, callback);
    }

    private void group(String action, UserRelation relation, String source, FriendCallback<RelationResult> callback) {
        // The body always holds all four fields, whatever the action, null ones included. A
        // delete, for example, still sends group_name and friend_ids.
        ApiClient.request("/friends/groups/" + action, ApiClient.body("group_id", relation.groupId,
                "group_name", relation.groupName, "friend_ids", relation.friendIds, "source", source),
                RelationResult::new, callback::onSuccess, callback::onError);
    }
}

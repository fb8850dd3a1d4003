/*
 * Sends the friend actions and friend-record edits through ApiClient as POSTs. The four actions go
 * to /friends/<action> with only the user's id, and report true on any 2xx answer. The edits all
 * post to /friends/info, differ only in which FriendTarget fields they include, and answer with
 * the stored record as a FriendResult.
 */
package com.tapsdk.friends.service;

import com.tapsdk.friends.FriendCallback;
import com.tapsdk.friends.entities.FriendResult;
import com.tapsdk.friends.entities.FriendTarget;
import com.tapsdk.friends.net.ApiClient;

public class FriendActionService {
    private static final FriendActionService INSTANCE = new FriendActionService();

    public static FriendActionService getInstance() {
        return INSTANCE;
    }

    public void blockFriend(String objectId, FriendCallback<Boolean> callback) {
        act("block", objectId, callback);
    }

    public void unblockFriend(String objectId, FriendCallback<Boolean> callback) {
        act("unblock", objectId, callback);
    }

    public void removeFriend(String objectId, FriendCallback<Boolean> callback) {
        act("remove", objectId, callback);
    }

    /**
     * Withdraws the signed-in user's pending request to this user.
     */
    public void cancelRequest(String objectId, FriendCallback<Boolean> callback) {
        act("cancel", objectId, callback);
    }

    public void modifyFriendInfo(FriendTarget target, String source, FriendCallback<FriendResult> callback) {
        // The body map holds all four target fields, null ones included. The single-field updates
        // below put only friend_id, their own field and source in it.
        update(callback, "friend_id", target.friendId, "alias", target.alias, "tag", target.tag,
                "state", target.state, "source", source);
    }

    public void updateFriendTag(FriendTarget target, String source, FriendCallback<FriendResult> callback) {
        update(callback, "friend_id", target.friendId, "tag", target.tag, "source", source);
    }

    public void updateFriendState(FriendTarget target, String source, FriendCallback<FriendResult> callback) {
        update(callback, "friend_id", target.friendId, "state", target.state, "source", source);
    }

    public void updateFriendAlias(FriendTarget target, String source, FriendCallback<FriendResult> callback) {
        update(callback, "friend_id", target.friendId, "alias", target.alias, "source", source);
    }

    private void act(String action, String objectId, FriendCallback<Boolean> callback) {
        // For example, act("block", "u1", cb) posts a body with id u1 to /friends/block. The
        // answer is parsed as JSON but none of its fields are read.
        ApiClient.request("/friends/" + action, ApiClient.body("id", objectId), answer -> true,
                callback::onSuccess, callback::onError);
    }

    private void update(FriendCallback<FriendResult> callback, Object... body) {
        // body is the alternating key/value list that ApiClient.body expects, so its length must
        // be even and its keys Strings. FriendResult::new reads the answer.
        ApiClient.request("/friends/info", ApiClient.body(body), FriendResult::new, callback::onSuccess,
                callback::onError);
    }
}

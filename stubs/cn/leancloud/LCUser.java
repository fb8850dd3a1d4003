// Stand-in for the storage SDK's user class: followees and friend requests kept in the in-memory store.
package cn.leancloud;

import cn.leancloud.json.d_2;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

public class LCUser extends LCObject {
    private static volatile LCUser currentUser;

    public LCUser() {
        super("_User");
    }

    public static LCUser getCurrentUser() {
        return currentUser;
    }

    /** The sign-in stand-in: makes a saved user the current one (null signs out). */
    public static void signIn(LCUser user) {
        // Has no SDK counterpart: it sets the current user with no credentials, session token or
        // server call.
        currentUser = user;
    }

    public Observable<d_2> followInBackground(String userId) {
        return followInBackground(userId, null);
    }

    public Observable<d_2> followInBackground(String userId, Map<String, Object> extras) {
        return Observable.fromCallable(() -> {
            follow(userId, extras);
            return answer(userId);
        });
    }

    public Observable<d_2> unfollowInBackground(String userId) {
        return Observable.fromCallable(() -> {
            for (g_2 record : followRecords(objectId, userId)) {
                record.delete();
            }
            return answer(userId);
        });
    }

    /** The user's followee records, with the followee included. */
    public LCQuery<g_2> friendshipQuery() {
        LCQuery<g_2> query = new LCQuery<>("_Followee");
        query.C0("user", this);
        query.Z("followee");
        return query;
    }

    public Observable<h_2> applyFriendshipInBackground(LCUser friend, Map<String, Object> extras) {
        return Observable.fromCallable(() -> {
            h_2 request = new h_2();
            request.put("user", this);
            request.put("friend", requireUser(friend.objectId));
            request.put("status", h_2.STATUS_PENDING);
            if (extras != null) {
                request.data.putAll(extras);
            }
            request.save();
            return request;
        });
    }

    /** Accepting makes both users followees of each other. */
    public Observable<h_2> acceptFriendshipRequest(h_2 request, Map<String, Object> attributes) {
        return Observable.fromCallable(() -> {
            LCObject sender = (LCObject) request.get("user");
            follow(sender.objectId, attributes);
            cast(sender, LCUser.class).follow(objectId, null);
            return setStatus(request, h_2.STATUS_ACCEPTED);
        });
    }

    public Observable<h_2> declineFriendshipRequest(h_2 request) {
        return Observable.fromCallable(() -> setStatus(request, h_2.STATUS_DECLINED));
    }

    public Observable<Boolean> deleteFriendshipRequest(h_2 request) {
        return Observable.fromCallable(() -> {
            request.delete();
            return true;
        });
    }

    /** Requests whose status is one of the flags in status, sent to or by this user. */
    public LCQuery<h_2> friendshipRequestQuery(int status, boolean includeTargetUser, boolean requestToMe) {
        LCQuery<h_2> query = new LCQuery<>("_FriendshipRequest");
        query.C0(requestToMe ? "friend" : "user", this);
        query.where(request -> (request.getInt("status") & status) != 0);
        if (includeTargetUser) {
            query.Z(requestToMe ? "user" : "friend");
        }
        return query;
    }

    void follow(String userId, Map<String, Object> extras) throws Exception {
        LCObject followee = requireUser(userId);
        List<g_2> records = followRecords(objectId, userId);
        g_2 record = records.isEmpty() ? new g_2() : records.get(0);
        record.put("user", this);
        record.put("followee", followee);
        if (extras != null) {
            record.data.putAll(extras);
        }
        record.save();
    }

    static List<g_2> followRecords(String userId, String followeeId) {
        return new LCQuery<g_2>("_Followee").C0("user", userId).C0("followee", followeeId).find();
    }

    static LCObject requireUser(String userId) throws e_2 {
        LCObject user = stored("_User", userId);
        if (user == null) {
            throw new e_2(211, "Could not find user.");
        }
        return user;
    }

    private static h_2 setStatus(h_2 request, int status) throws Exception {
        request.put("status", status);
        request.save();
        return request;
    }

    private static d_2 answer(String userId) {
        d_2 answer = new d_2();
        answer.put("followee", userId);
        return answer;
    }
}

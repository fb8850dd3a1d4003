/*
 * fetchFriendInfo answers from FriendCacheService when it holds an unexpired entry, and otherwise
 * GETs the user and caches the result. fetchFriend GETs a list without caching. Both turn each
 * answer object's user and status into a FriendEntry through entry.
 */
package com.tapsdk.friends.service;

import cn.leancloud.LCObject;

import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.friends.FriendCallback;
import com.tapsdk.friends.ListCallback;
import com.tapsdk.friends.entities.FriendEntry;
import com.tapsdk.friends.entities.FriendStatus;
import com.tapsdk.friends.net.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Looks users up by code, the user's objectId.
 */
public class FriendQueryService {
    private static final FriendQueryService INSTANCE = new FriendQueryService();

    public static FriendQueryService getInstance() {
        return INSTANCE;
    }

    public void fetchFriendInfo(String code, FriendCallback<FriendEntry> callback) {
        FriendEntry cached = FriendCacheService.getInstance().get(code);
        // A cache hit calls back at once on the caller's thread, while a miss calls back later on
        // ApiClient's worker, so callers must handle both.
        if (cached != null) {
            callback.onSuccess(cached);
            return;
        }
        ApiClient.request("/friends/users/" + code, null, answer -> {
            FriendEntry entry = entry(answer);
            // The entry is cached inside the parser, on the worker, before onSuccess runs. A parse
            // failure caches nothing.
            FriendCacheService.getInstance().put(code, entry);
            return entry;
        }, callback::onSuccess, callback::onError);
    }

    /**
     * The signed-in user's friends with this code.
     */
    public void fetchFriend(String code, ListCallback<FriendEntry> callback) {
        ApiClient.request("/friends/friends/" + code, null, answer -> {
            JSONArray results = answer.getJSONArray("results");
            List<FriendEntry> entries = new ArrayList<>();
            for (int i = 0; i < results.length(); i++) {
                entries.add(entry(results.getJSONObject(i)));
            }
            return entries;
        }, callback::onSuccess, callback::onError);
    }

    /**
     * Creates a TDSUser from the user object's objectId and copies every other field onto it with
     * put. For example, {"objectId":"u1","nickname":"Ann"} gives user u1 with nickname Ann. The
     * status object becomes a FriendStatus. A missing user, objectId or status throws
     * JSONException.
     */
    private static FriendEntry entry(JSONObject json) throws Exception {
        JSONObject fields = json.getJSONObject("user");
        TDSUser user = LCObject.createWithoutData(TDSUser.class, fields.getString("objectId"));
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("objectId")) {
                user.put(key, fields.get(key));
            }
        }
        return new FriendEntry(user, new FriendStatus(json.getJSONObject("status")));
    }
}

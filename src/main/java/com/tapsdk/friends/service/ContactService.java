/*
 * Wraps the status, contact and blacklist endpoints as POSTs through ApiClient, turning each
 * answer into the callback's type. Status and contact-query answers are parsed from the JSON,
 * while sync and blacklist report plain true for any 2xx answer. Callbacks run on ApiClient's
 * worker thread.
 */
package com.tapsdk.friends.service;

import com.tapsdk.friends.FriendCallback;
import com.tapsdk.friends.ListCallback;
import com.tapsdk.friends.entities.FriendStatus;
import com.tapsdk.friends.net.ApiClient;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ContactService {
    private static final ContactService INSTANCE = new ContactService();

    public static ContactService getInstance() {
        return INSTANCE;
    }

    /**
     * One status an id, in the ids' order.
     */
    public void fetchStatuses(List<String> ids, ListCallback<FriendStatus> callback) {
        // Each results element becomes a FriendStatus, in the server's order. A missing results
        // array throws JSONException inside the parser, and ApiClient reports it through onError.
        ApiClient.request("/friends/statuses", ApiClient.body("ids", ids), answer -> {
            JSONArray results = answer.getJSONArray("results");
            List<FriendStatus> statuses = new ArrayList<>();
            for (int i = 0; i < results.length(); i++) {
                statuses.add(new FriendStatus(results.getJSONObject(i)));
            }
            return statuses;
        }, callback::onSuccess, callback::onError);
    }

    /**
     * Sends a one-element list, so the answer says only whether this single code is found.
     */
    public void queryContact(String code, FriendCallback<Boolean> callback) {
        queryContacts(Collections.singletonList(code), callback);
    }

    /**
     * True when every code is among the synced contacts.
     */
    public void queryContacts(List<String> codes, FriendCallback<Boolean> callback) {
        // A missing found key throws inside the parser and reaches onError, rather than giving a
        // false result.
        ApiClient.request("/friends/contacts/query", ApiClient.body("codes", codes),
                answer -> answer.getBoolean("found"), callback::onSuccess, callback::onError);
    }

    /**
     * Replaces the user's contacts on the server: code to name.
     */
    public void syncContacts(Map<String, String> contacts, FriendCallback<Boolean> callback) {
        ApiClient.request("/friends/contacts", ApiClient.body("contacts", contacts),
                answer -> true, callback::onSuccess, callback::onError);
    }

    public void addToBlacklist(String code, String namePrefix, FriendCallback<Boolean> callback) {
        // The body carries the code and namePrefix under the key name_prefix. Any 2xx answer is
        // reported as true.
        ApiClient.request("/friends/blacklist", ApiClient.body("code", code, "name_prefix", namePrefix),
                answer -> true, callback::onSuccess, callback::onError);
    }
}

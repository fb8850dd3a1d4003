/*
 * Exercises friend removal, blocking, request cancelling, blacklist and contacts, friend records,
 * groups and the lookup cache, each test starting from alice and bob as accepted friends with
 * alice signed in. Every call goes through Cloud.answer or Cloud.list, so a test reads either the
 * success value or an ApiError code, and several tests also inspect the stub server's per-user
 * state directly. Because user, signIn and friendCount all change the current user, the order of
 * calls decides whose view each check sees.
 */
package com.tapsdk.friends;

import static com.tapsdk.Cloud.answer;
import static com.tapsdk.Cloud.code;
import static com.tapsdk.Cloud.list;
import static com.tapsdk.Cloud.signIn;
import static com.tapsdk.Cloud.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.leancloud.StubServer;
import cn.leancloud.h_2;

import com.tapsdk.Cloud;
import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.friends.constants.FriendConstants.RequestAction;
import com.tapsdk.friends.entities.FriendEntry;
import com.tapsdk.friends.entities.FriendResult;
import com.tapsdk.friends.entities.FriendTarget;
import com.tapsdk.friends.entities.RelationResult;
import com.tapsdk.friends.entities.UserRelation;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FriendActionsTest {
    private final FriendsManager friends = FriendsManager.getInstance();
    private StubServer server;
    private TDSUser alice;
    private TDSUser bob;

    @Before
    public void makeFriends() throws Exception {
        server = Cloud.server();
        // bob is created first; user also signs in, so alice, created last, is current when she
        // sends the request.
        bob = user("bob");
        alice = user("alice");
        answer(callback -> friends.addFriend(bob.getObjectId(), callback));
        signIn(bob);
        // bob is new in this test, so the first entry of his pending list is alice's request.
        h_2 request = ((List<h_2>) list(callback -> friends.getFriendRequests(h_2.STATUS_PENDING, 0, 10, callback))).get(0);
        answer(callback -> friends.handleFriendRequest(RequestAction.ACCEPT, request, null, callback));
        signIn(alice);
    }

    private int friendCount(TDSUser user) throws Exception {
        // Signs the given user in and leaves them signed in, which later steps rely on; it counts
        // at most ten friends.
        signIn(user);
        return ((List<?>) list(callback -> friends.getFriends(0, 10, callback))).size();
    }

    @Test
    public void callsAnswerNotInitializedWhenNobodyIsSignedIn() throws Exception {
        signIn(null);
        // Even with null or dummy arguments, each of these calls answers NOT_INITIALIZED, so for
        // them the sign-in check comes before any argument check.
        assertEquals(ApiError.NOT_INITIALIZED, code(answer(callback -> friends.removeFriend(bob, callback))));
        assertEquals(ApiError.NOT_INITIALIZED, code(answer(callback -> friends.blockFriendById("x", callback))));
        assertEquals(ApiError.NOT_INITIALIZED, code(answer(callback -> friends.syncContacts(null, callback))));
        assertEquals(ApiError.NOT_INITIALIZED, code(answer(callback -> friends.updateFriendTag(null, "game", callback))));
        assertEquals(ApiError.NOT_INITIALIZED, code(answer(callback -> friends.modifyGroup(null, "game", callback))));
    }

    @Test
    public void removeFriend() throws Exception {
        // A fresh, unsaved TDSUser is answered with INVALID_PARAMS.
        assertEquals(ApiError.INVALID_PARAMS, code(answer(callback -> friends.removeFriend(new TDSUser(), callback))));
        assertEquals(true, answer(callback -> friends.removeFriend(bob, callback)));
        // Removal ends the friendship on both sides, checked from each user's own session.
        assertEquals(0, friendCount(alice));
        assertEquals(0, friendCount(bob));
        // bob, left signed in by friendCount, follows alice and then removes her by id, which
        // leaves him with no friends.
        answer(callback -> friends.followUser(alice.getObjectId(), null, callback));
        assertEquals(true, answer(callback -> friends.removeFriendById(alice.getObjectId(), callback)));
        assertEquals(0, friendCount(bob));
    }

    @Test
    public void blockAndUnblock() throws Exception {
        assertEquals(true, answer(callback -> friends.blockFriend(bob, callback)));
        // Blocking bob also removes the friendship from his side.
        assertEquals(0, friendCount(bob));
        signIn(alice);
        // alice's blocks map on the server is keyed by the blocked user's id, with true as the
        // value.
        JSONObject blocks = server.state(alice.getObjectId()).getJSONObject("blocks");
        assertEquals(true, blocks.get(bob.getObjectId()));
        assertEquals(true, answer(callback -> friends.unblockFriendById(bob.getObjectId(), callback)));
        // Unblocking removes the key rather than setting it to false; the by-id and by-user
        // variants behave alike.
        assertFalse(blocks.has(bob.getObjectId()));
        assertEquals(true, answer(callback -> friends.blockFriendById(bob.getObjectId(), callback)));
        assertEquals(true, answer(callback -> friends.unblockFriend(bob, callback)));
        assertFalse(blocks.has(bob.getObjectId()));
    }

    @Test
    public void cancelRequest() throws Exception {
        // Creating carol signs her in, so alice is signed back in before sending requests.
        TDSUser carol = user("carol");
        signIn(alice);
        answer(callback -> friends.addFriend(carol.getObjectId(), callback));
        assertEquals(true, answer(callback -> friends.cancelRequest(carol, callback)));
        // A second request after cancelling is allowed, and cancelling by id clears it just as
        // cancelling by user did.
        answer(callback -> friends.addFriend(carol.getObjectId(), callback));
        assertEquals(true, answer(callback -> friends.cancelRequestById(carol.getObjectId(), callback)));
        signIn(carol);
        // carol sees no pending requests, so both cancels took effect.
        assertEquals(0, ((List<?>) list(callback -> friends.getFriendRequests(h_2.STATUS_PENDING, 0, 10, callback))).size());
    }

    @Test
    public void blacklistAndContactsAreKeptOnTheServer() throws Exception {
        assertEquals(true, answer(callback -> friends.addToBlacklist("spammer", "Spam", callback)));
        // The entry is stored under the given id, with the given label as its value.
        assertEquals("Spam", server.state(alice.getObjectId()).getJSONObject("blacklist").get("spammer"));

        assertEquals(true, answer(callback -> friends.syncContacts(Collections.singletonMap(bob.getObjectId(), "Bob"), callback)));
        assertEquals("Bob", server.state(alice.getObjectId()).getJSONObject("contacts").get(bob.getObjectId()));
        assertEquals(true, answer(callback -> friends.queryContact(bob.getObjectId(), callback)));
        // False here because "carol" was never synced, although bob's id was.
        assertEquals(false, answer(callback -> friends.queryContacts(Arrays.asList(bob.getObjectId(), "carol"), callback)));
    }

    @Test
    public void friendInfoChangesTheStoredRecord() throws Exception {
        FriendTarget target = new FriendTarget();
        target.friendId = bob.getObjectId();
        target.alias = "Bobby";
        target.tag = "raid";
        target.state = "starred";
        // modifyFriendInfo writes alias, tag and state together and records the source passed in,
        // here "game".
        FriendResult result = (FriendResult) answer(callback -> friends.modifyFriendInfo(target, "game", callback));
        assertEquals("Bobby raid starred game", result.alias + " " + result.tag + " " + result.state + " " + result.source);
        target.alias = "B";
        target.tag = "pvp";
        target.state = "muted";
        // Each single-field update gets the same target, now holding B, pvp and muted, with source
        // "sdk".
        assertEquals("pvp", ((FriendResult) answer(callback -> friends.updateFriendTag(target, "sdk", callback))).tag);
        assertEquals("muted", ((FriendResult) answer(callback -> friends.updateFriendState(target, "sdk", callback))).state);
        result = (FriendResult) answer(callback -> friends.updateFriendAlias(target, "sdk", callback));
        // After the three updates the stored record holds all three new values and the last
        // source.
        assertEquals("B pvp muted sdk", result.alias + " " + result.tag + " " + result.state + " " + result.source);
        // A null target is INVALID_PARAMS; an id that is not a friend answers code 211.
        assertEquals(ApiError.INVALID_PARAMS, code(answer(callback -> friends.updateFriendAlias(null, "sdk", callback))));
        target.friendId = "stranger";
        assertEquals(211, code(answer(callback -> friends.updateFriendTag(target, "sdk", callback))));
    }

    @Test
    public void groupsAreStoredChangedAndDeleted() throws Exception {
        UserRelation group = new UserRelation();
        group.groupId = "g1";
        group.groupName = "Raiders";
        group.friendIds = Collections.singletonList(bob.getObjectId());
        // updateGroupInfo creates g1 with bob as its only member.
        assertEquals("Raiders", ((RelationResult) answer(callback -> friends.updateGroupInfo(group, "game", callback))).groupName);
        group.groupName = "Night raiders";
        group.friendIds = null;
        answer(callback -> friends.modifyGroup(group, "game", callback));
        group.groupName = null;
        // With both name and member ids null, the lookup still finds g1, showing the new name and
        // bob kept as a member, so the earlier modifyGroup with null ids left the member list
        // unchanged.
        RelationResult stored = (RelationResult) answer(callback -> friends.queryGroupInfo(group, "game", callback));
        assertEquals("Night raiders", stored.groupName);
        assertEquals(Collections.singletonList(bob.getObjectId()), stored.friendIds);
        assertEquals("g1", ((RelationResult) answer(callback -> friends.deleteGroupInfo(group, "game", callback))).groupId);
        // Once deleted, looking up g1 answers code 211.
        assertEquals(211, code(answer(callback -> friends.queryGroupInfo(group, "game", callback))));
    }

    @Test
    public void clearCacheMakesTheNextLookUpAskTheServer() throws Exception {
        // Cleared first so no entry from an earlier test can answer the first fetch.
        friends.clearCache();
        answer(callback -> friends.syncFriendSettings(callback));
        // This fetch fills the cache with bob as he is now.
        answer(callback -> friends.fetchFriendInfo(bob.getObjectId(), callback));
        bob.put("nickname", "robert");
        bob.saveInBackground().blockingFirst();
        // bob's new nickname is saved to the server, yet this fetch still returns the old one.
        FriendEntry cached = (FriendEntry) answer(callback -> friends.fetchFriendInfo(bob.getObjectId(), callback));
        assertEquals("bob", cached.getUser().get("nickname"));
        friends.clearCache();
        // After clearCache the fetch goes to the server and sees the new nickname.
        FriendEntry fresh = (FriendEntry) answer(callback -> friends.fetchFriendInfo(bob.getObjectId(), callback));
        assertEquals("robert", fresh.getUser().get("nickname"));
    }
}

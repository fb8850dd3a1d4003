/*
 * Covers the friends manager's sign-in guard, settings sync, following, friend requests, the
 * friend list, lookups and invitations against the shared stub server. Users are created and
 * signed in through Cloud, whose helpers also turn callbacks into return values; friendsOf signs
 * in the user it lists, so later checks depend on who it touched last. The invitation test shows
 * an event handled while nobody is signed in being kept and acted on at the next settings sync.
 */
package com.tapsdk.friends;

import static com.tapsdk.Cloud.answer;
import static com.tapsdk.Cloud.code;
import static com.tapsdk.Cloud.list;
import static com.tapsdk.Cloud.signIn;
import static com.tapsdk.Cloud.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import cn.leancloud.h_2;

import com.tapsdk.Cloud;
import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.friends.constants.FriendConstants.RequestAction;
import com.tapsdk.friends.entities.FriendEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FriendsManagerTest {
    private final FriendsManager friends = FriendsManager.getInstance();

    @Before
    public void start() throws Exception {
        Cloud.server();
    }

    private List<h_2> requests(int status) throws Exception {
        // Lists up to ten of the current user's requests whose status matches the given value.
        return (List<h_2>) list(callback -> friends.getFriendRequests(status, -5, 10, callback));
    }

    private List<FriendEntry> friendsOf(TDSUser user) throws Exception {
        // Leaves the given user signed in afterwards.
        signIn(user);
        return (List<FriendEntry>) list(callback -> friends.getFriends(0, 10, callback));
    }

    @Test
    public void callsAnswerNotInitializedWhenNobodyIsSignedIn() throws Exception {
        signIn(null);
        assertEquals(ApiError.NOT_INITIALIZED, code(answer(callback -> friends.syncFriendSettings(callback))));
        assertEquals(ApiError.NOT_INITIALIZED, code(answer(callback -> friends.followUser("x", null, callback))));
        // list routes errors through answer, so code works on its result just as on answer's.
        assertEquals(ApiError.NOT_INITIALIZED, code(list(callback -> friends.getFriends(0, 10, callback))));
        assertEquals(ApiError.NOT_INITIALIZED, code(answer(callback -> friends.buildInviteLink(callback))));
    }

    @Test
    public void syncFetchesSettings() throws Exception {
        // Settings sync answers true once a user is signed in.
        user("player");
        assertEquals(true, answer(callback -> friends.syncFriendSettings(callback)));
    }

    @Test
    public void followAndUnfollow() throws Exception {
        TDSUser star = user("star");
        // fan, created last, is the current user for every call below.
        user("fan");
        String id = star.getObjectId();
        // An unknown id is not an error here, just false.
        assertEquals(false, answer(callback -> friends.checkFriendship("unknown", callback)));
        assertEquals(true, answer(callback -> friends.followUser(id, null, callback)));
        assertEquals(true, answer(callback -> friends.checkFriendship(id, callback)));
        assertEquals(true, answer(callback -> friends.unfollowUser(id, callback)));
        assertEquals(false, answer(callback -> friends.isFollowing(id, callback)));

        // The remaining variants are checked against each other: follow with extras, follow by id,
        // and the friend-named unfollows.
        Map<String, Object> extras = new HashMap<>();
        extras.put("note", "met in game");
        assertEquals(true, answer(callback -> friends.followUser(id, extras, callback)));
        assertEquals(true, answer(callback -> friends.unfollowFriend(id, callback)));
        assertEquals(false, answer(callback -> friends.isFollowing(id, callback)));
        assertEquals(true, answer(callback -> friends.followUserById(id, null, callback)));
        assertEquals(true, answer(callback -> friends.isFollowing(id, callback)));
        assertEquals(true, answer(callback -> friends.unfollowFriendById(id, callback)));
        assertEquals(false, answer(callback -> friends.isFollowing(id, callback)));
    }

    @Test
    public void friendRequestsAreAcceptedDeclinedAndDeleted() throws Exception {
        TDSUser bob = user("bob");
        TDSUser carol = user("carol");
        TDSUser alice = user("alice");
        // alice, created last, is signed in; an empty target id is INVALID_PARAMS.
        assertEquals(ApiError.INVALID_PARAMS, code(answer(callback -> friends.addFriend("", callback))));
        assertEquals(true, answer(callback -> friends.addFriend(bob.getObjectId(), callback)));
        signIn(carol);
        // carol sends one request through each apply call, so bob ends up with two pending
        // requests and alice with one.
        assertEquals(true, answer(callback -> friends.applyFriendshipById(bob.getObjectId(), null, callback)));
        assertEquals(true, answer(callback -> friends.applyFriendship(alice.getObjectId(), null, callback)));

        signIn(bob);
        List<h_2> pending = requests(h_2.STATUS_PENDING);
        assertEquals(2, pending.size());
        // The pending list has alice's request first: accepting index 0 makes alice bob's friend,
        // and declining index 1 leaves carol with none.
        assertEquals(true, answer(callback -> friends.handleFriendRequest(RequestAction.ACCEPT, pending.get(0), null, callback)));
        assertEquals(true, answer(callback -> friends.handleFriendRequest(RequestAction.DECLINE, pending.get(1), null, callback)));
        // The declined request shows up under the declined status, and nothing stays pending.
        assertEquals(1, requests(h_2.STATUS_DECLINED).size());
        assertEquals(0, requests(h_2.STATUS_PENDING).size());
        assertEquals(alice.getObjectId(), friendsOf(bob).get(0).getUser().getObjectId());
        assertEquals(bob.getObjectId(), friendsOf(alice).get(0).getUser().getObjectId());
        assertEquals(0, friendsOf(carol).size());

        signIn(alice);
        h_2 request = requests(h_2.STATUS_PENDING).get(0);
        assertEquals(true, answer(callback -> friends.handleFriendRequest(RequestAction.DELETE, request, null, callback)));
        // After alice deletes carol's request, asking for all three statuses at once, OR'd
        // together, finds nothing.
        assertEquals(0, requests(h_2.STATUS_PENDING | h_2.STATUS_DECLINED | h_2.STATUS_ACCEPTED).size());
        assertEquals(ApiError.INVALID_PARAMS, code(answer(callback -> friends.handleFriendRequest(RequestAction.ACCEPT, null, null, callback))));
    }

    @Test
    public void friendListPairsEachFriendWithItsStatus() throws Exception {
        TDSUser online = user("online");
        TDSUser offline = user("offline");
        // Only online makes a friends call while signed in; the list below reports online as
        // online and offline as not.
        signIn(online);
        answer(callback -> friends.fetchFriendInfo(offline.getObjectId(), callback));
        TDSUser me = user("me");
        // me follows offline first, and the friend list keeps that order.
        answer(callback -> friends.followUser(offline.getObjectId(), null, callback));
        answer(callback -> friends.followUser(online.getObjectId(), null, callback));

        List<FriendEntry> entries = friendsOf(me);
        assertEquals(2, entries.size());
        assertEquals("offline", entries.get(0).getUser().get("nickname"));
        assertEquals(offline.getObjectId(), entries.get(0).getStatus().userId);
        assertFalse(entries.get(0).getStatus().online);
        assertEquals(online.getObjectId(), entries.get(1).getStatus().userId);
        assertTrue(entries.get(1).getStatus().online);
        // With two friends, starting at 1 leaves one entry, so the first argument skips entries.
        assertEquals(1, ((List<?>) list(callback -> friends.getFriends(1, 10, callback))).size());
    }

    @Test
    public void lookUpByCode() throws Exception {
        TDSUser pal = user("pal");
        user("me");
        // Finds pal by id although the two are not connected; an unknown id answers code 211.
        FriendEntry entry = (FriendEntry) answer(callback -> friends.fetchFriendInfo(pal.getObjectId(), callback));
        assertEquals("pal", entry.getUser().get("nickname"));
        assertEquals(211, code(answer(callback -> friends.fetchFriendInfo("nobody", callback))));
        // fetchFriend returns nothing until me follows pal, and then returns pal.
        assertEquals(0, ((List<?>) list(callback -> friends.fetchFriend(pal.getObjectId(), callback))).size());
        answer(callback -> friends.followUser(pal.getObjectId(), null, callback));
        List<FriendEntry> found = (List<FriendEntry>) list(callback -> friends.fetchFriend(pal.getObjectId(), callback));
        assertEquals(pal.getObjectId(), found.get(0).getUser().getObjectId());
    }

    @Test
    public void invitationQueuedBeforeSignInIsHandledOnSync() throws Exception {
        TDSUser inviter = user("inviter");
        // The nickname is changed only locally and never saved; the role name heard after the sync
        // is this Hero.
        inviter.put("nickname", "Hero");
        friends.setClientId(null);
        // Without a client id no link can be built; the id set next appears as client_id in the
        // link.
        assertEquals(ApiError.INVALID_PARAMS, code(answer(callback -> friends.buildInviteLink(callback))));
        friends.setClientId("client");
        assertEquals(true, answer(callback -> friends.prepareInvite(callback)));
        Uri link = Uri.parse((String) answer(callback -> friends.buildInviteLink(callback)));
        Map<String, String> params = new HashMap<>();
        // Every query parameter of the link is copied into a map, which is passed back below as
        // the invitation event.
        for (String name : link.getQueryParameterNames()) {
            params.put(name, link.getQueryParameter(name));
        }
        assertEquals("client", params.get("client_id"));

        signIn(null);
        // Nobody is signed in at this point, so the event is held rather than acted on.
        friends.handleOrQueueEvent(params.get("type"), params);
        CompletableFuture<String> heard = new CompletableFuture<>();
        // The listener is added after the event, yet still hears it, because handling waits for
        // the sync below.
        friends.addListener((success, roleName, error) -> heard.complete(success + " " + roleName + " " + error));
        TDSUser invited = user("invited");
        assertEquals(true, answer(callback -> friends.syncFriendSettings(callback)));
        // Success true, role name Hero, and no error.
        assertEquals("true Hero null", heard.get(10, TimeUnit.SECONDS));
        signIn(inviter);
        // Handling the invitation left a pending request from invited in inviter's list.
        assertEquals(invited.getObjectId(), ((TDSUser) requests(h_2.STATUS_PENDING).get(0).get("user")).getObjectId());

        friends.clearListeners();
        CompletableFuture<Boolean> after = new CompletableFuture<>();
        friends.addListener((success, roleName, error) -> after.complete(true));
        // Clearing after adding removes this listener, so the invitation handled directly below
        // reaches no listener within the 200 ms wait.
        friends.clearListeners();
        signIn(invited);
        friends.handleOrQueueEvent("invitation", params);
        Thread.sleep(200);
        assertFalse(after.isDone());
    }
}

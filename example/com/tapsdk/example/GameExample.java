/*
 * Runs one JUnit method under Robolectric that drives the SDK as a game would against a StubServer
 * and prints what comes back. It signs up two users. It then uploads and lists a cloud save, sends
 * five login-flow events and waits for the server to record them, has Ben send a friend request
 * that Ann accepts, lists each side's friends, and builds an invite link. The helpers await and
 * awaitList turn callback-style friend calls into blocking ones through a CompletableFuture with a
 * ten-second limit. Steps are interleaved with LCUser.signIn calls for the user each step acts as,
 * so moving a step across one of those calls changes whose account it uses.
 */
package com.tapsdk.example;

import android.app.Activity;

import cn.leancloud.LCUser;
import cn.leancloud.StubServer;
import cn.leancloud.h_2;

import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.bootstrap.gamesave.GameSave;
import com.tapsdk.bootstrap.tracker.LoginEventTracker;
import com.tapsdk.friends.ApiError;
import com.tapsdk.friends.FriendCallback;
import com.tapsdk.friends.FriendsManager;
import com.tapsdk.friends.FriendsSdk;
import com.tapsdk.friends.ListCallback;
import com.tapsdk.friends.constants.FriendConstants.RequestAction;
import com.tapsdk.friends.entities.FriendEntry;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;
import com.taptap.sdk.tracker.event.AuthorizationBackEvent;
import com.taptap.sdk.tracker.event.AuthorizationOpenEvent;
import com.tds.common.entities.TapConfig;
import com.tds.common.tracker.TdsTrackerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Plays a game's part against the stub server, under Robolectric as the Android host:
 * mvn -q test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Taken from FriendsManager.getInstance() when the test object is built, which is before
     * FriendsSdk.init runs inside run().
     */
    private final FriendsManager friends = FriendsManager.getInstance();

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer();
        // The config is used twice below: for FriendsSdk.init, and for its clientId before the
        // invite link is built.
        TapConfig config = new TapConfig("example-client", "example-token", server.url());
        // signUp blocks until each save completes, so both users exist before later steps use
        // them, for example ann.getObjectId() in addFriend.
        TDSUser ann = signUp("Ann");
        TDSUser ben = signUp("Ben");

        // Cloud game save, as Ann
        LCUser.signIn(ann);
        // The save's game file and cover are written into a fresh temp folder, and their paths are
        // handed to the GameSave.
        File folder = Files.createTempDirectory("saves").toFile();
        File gameFile = new File(folder, "slot1.sav");
        Files.write(gameFile.toPath(), "level 7".getBytes());
        File cover = new File(folder, "cover.png");
        Files.write(cover.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        GameSave save = new GameSave();
        save.setName("Chapter 1");
        save.setSummary("At the castle gate");
        save.setGameFilePath(gameFile.getPath());
        save.setCoverPath(cover.getPath());
        // blockingFirst waits for the upload, so the listing right after includes the new save.
        save.saveInBackground().blockingFirst();
        for (GameSave listed : GameSave.listCurrentUserSaves().blockingFirst()) {
            System.out.println("save: " + listed.getName() + " / " + listed.getSummary() + " / " + listed.getGameFile().getUrl());
        }

        // Sign-in flow events
        TdsTrackerManager.getInstance().init(server.url() + "/analytics");
        TapLoginHelper.signIn(new Profile("open-ann", "Ann"));
        LoginEventTracker.trackAuthorizationStart();
        LoginEventTracker.trackAuthorizationOpen(new AuthorizationOpenEvent("taptap"));
        LoginEventTracker.trackAuthorizationBack(new AuthorizationBackEvent("taptap"));
        LoginEventTracker.trackTdsLoginStart();
        LoginEventTracker.trackTdsLoginSuccess(false);
        // Waits at most 100 × 20 ms = 2 s for the five events above to show up on the server,
        // since sending can happen on another thread. If time runs out, it goes on with whatever
        // has arrived.
        for (int i = 0; i < 100 && server.events().size() < 5; i++) {
            Thread.sleep(20);
        }
        for (JSONObject event : server.events()) {
            System.out.println("event: " + event.optString("login_action") + " session " + event.optString("login_session_id"));
        }

        // Friends: Ben asks, Ann accepts
        FriendsSdk.init(Robolectric.buildActivity(Activity.class).get(), config);
        LCUser.signIn(ben);
        // Ben sends the request to Ann's objectId. await blocks until the callback answers, or
        // throws after ten seconds.
        await((FriendCallback<Boolean> done) -> friends.addFriend(ann.getObjectId(), done));
        LCUser.signIn(ann);
        // Takes the first pending request Ann gets back. get(0) throws IndexOutOfBoundsException
        // if the list is empty.
        h_2 request = awaitList((ListCallback<h_2> done) -> friends.getFriendRequests(h_2.STATUS_PENDING, 0, 10, done)).get(0);
        await((FriendCallback<Boolean> done) -> friends.handleFriendRequest(RequestAction.ACCEPT, request, null, done));
        // Each user in turn lists friends, so both sides of the accepted request are printed with
        // the other's nickname and online state.
        for (TDSUser user : new TDSUser[]{ann, ben}) {
            LCUser.signIn(user);
            for (FriendEntry entry : awaitList((ListCallback<FriendEntry> done) -> friends.getFriends(0, 10, done))) {
                System.out.println("friend of " + user.get("nickname") + ": " + entry.getUser().get("nickname")
                        + (entry.getStatus().online ? " (online)" : " (offline)"));
            }
        }
        friends.setClientId(config.clientId);
        System.out.println("invite link: " + await((FriendCallback<String> done) -> friends.buildInviteLink(done)));
    }

    /**
     * Stores a user that has only a nickname, and blocks on the first emission of saveInBackground
     * before returning it.
     */
    private static TDSUser signUp(String nickname) {
        TDSUser user = new TDSUser();
        user.put("nickname", nickname);
        user.saveInBackground().blockingFirst();
        return user;
    }

    /**
     * onSuccess completes the future with the result. onError fails it with an
     * IllegalStateException whose message is code and message, for example "1001: friends are not
     * initialized or no user is signed in". get throws TimeoutException after ten seconds, and
     * ExecutionException wrapping that IllegalStateException on error.
     */
    private static <T> T await(Consumer<FriendCallback<T>> call) throws Exception {
        CompletableFuture<T> answer = new CompletableFuture<>();
        call.accept(new FriendCallback<T>() {
            public void onSuccess(T result) {
                answer.complete(result);
            }

            public void onError(ApiError error) {
                answer.completeExceptionally(new IllegalStateException(error.code + ": " + error.message));
            }
        });
        return answer.get(10, TimeUnit.SECONDS);
    }

    /**
     * Forwards both outcomes of a ListCallback to await's FriendCallback of List<T>, so list calls
     * get the same ten-second limit and error wrapping.
     */
    private static <T> List<T> awaitList(Consumer<ListCallback<T>> call) throws Exception {
        return await((FriendCallback<List<T>> done) -> call.accept(new ListCallback<T>() {
            public void onSuccess(List<T> result) {
                done.onSuccess(result);
            }

            public void onError(ApiError error) {
                done.onError(error);
            }
        }));
    }
}

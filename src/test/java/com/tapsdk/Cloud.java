/*
 * Shared helpers for the Robolectric tests: one lazily started stub server with the friends SDK
 * initialised against it, users saved and then signed in, and callback-based SDK calls turned into
 * blocking return values. answer hands a callback to the call and waits for either its result or
 * its ApiError; list adapts a ListCallback onto that same path, and code reads the error code back
 * out.
 */
package com.tapsdk;

import android.app.Activity;

import cn.leancloud.LCUser;
import cn.leancloud.StubServer;

import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.friends.ApiError;
import com.tapsdk.friends.FriendCallback;
import com.tapsdk.friends.FriendsSdk;
import com.tapsdk.friends.ListCallback;
import com.tds.common.entities.TapConfig;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Test helpers: one stub server, signed-in users, and callbacks awaited as values. */
public final class Cloud {
    private static StubServer server;

    public static synchronized StubServer server() throws Exception {
        // The static server is created on the first call and reused after that; synchronized keeps
        // two first calls from both creating one and initialising the SDK twice.
        if (server == null) {
            server = new StubServer();
            FriendsSdk.init(Robolectric.buildActivity(Activity.class).get(), new TapConfig("client", "token", server.url()));
        }
        return server;
    }

    public static TDSUser user(String nickname) {
        TDSUser user = new TDSUser();
        user.put("nickname", nickname);
        // Blocks until the save finishes, so the user exists on the server before it becomes the
        // current user.
        user.saveInBackground().blockingFirst();
        return signIn(user);
    }

    public static TDSUser signIn(TDSUser user) {
        LCUser.signIn(user);
        return user;
    }

    /** The callback's result, or its ApiError. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object answer(Consumer<FriendCallback> call) throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        call.accept(new FriendCallback() {
            public void onSuccess(Object result) {
                answer.complete(result);
            }

            public void onError(ApiError error) {
                // Errors complete the future normally, not exceptionally, so callers tell the two
                // outcomes apart by checking for ApiError.
                answer.complete(error);
            }
        });
        // Throws TimeoutException if neither callback fires within ten seconds.
        return answer.get(10, TimeUnit.SECONDS);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object list(Consumer<ListCallback> call) throws Exception {
        // Forwards both outcomes of the list callback to the generic one, so list results and
        // errors come back exactly as answer gives them.
        return answer(callback -> call.accept(new ListCallback() {
            public void onSuccess(List result) {
                callback.onSuccess(result);
            }

            public void onError(ApiError error) {
                callback.onError(error);
            }
        }));
    }

    public static int code(Object answer) {
        // Throws ClassCastException when the answer was a success value rather than an ApiError.
        return ((ApiError) answer).code;
    }
}

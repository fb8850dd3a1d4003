/*
 * Every friends service call goes through request. It reads the signed-in user on the caller's
 * thread, then a pooled worker opens the connection, writes any JSON body, reads the answer and
 * calls back. init has to run first: request reads the static config on the worker, and a null
 * config there ends in the catch as an ApiError. Each request calls exactly one of onSuccess or
 * onError, on the worker thread, not the caller's.
 */
package com.tapsdk.friends.net;

import android.app.Application;

import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.friends.ApiError;
import com.tds.common.entities.TapConfig;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The one request path of the friends services: JSON over HTTP to the configured server, off the
 * calling thread. A non-2xx answer becomes an ApiError with the server's code and message.
 */
public class ApiClient {
    /**
     * Threads are created as needed and reused, so concurrent requests run in parallel and may
     * call back in any order.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    /**
     * init writes this and every request's worker reads it. It is volatile so workers see the
     * latest value.
     */
    private static volatile TapConfig config;

    public interface Parser<T> {
        T parse(JSONObject answer) throws Exception;
    }

    public static void init(Application application, TapConfig tapConfig) {
        config = tapConfig;
    }

    /**
     * Makes a request body from keys and values in turn.
     */
    public static Map<String, Object> body(Object... keysAndValues) {
        // Pairs each even-index key with the value after it. For example, body("id", "u1", "tag",
        // null) gives {id=u1, tag=null}. An odd count throws ArrayIndexOutOfBoundsException, and a
        // non-String key throws ClassCastException.
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return body;
    }

    /**
     * POSTs the body, or GETs when it is null, as the signed-in user.
     */
    public static <T> void request(String path, Map<String, Object> body, Parser<T> parser,
                                   Consumer<T> onSuccess, Consumer<ApiError> onError) {
        // Read here rather than on the worker, so the id sent belongs to the user signed in when
        // request was called, even if another user signs in before the worker runs.
        TDSUser user = TDSUser.currentUser();
        final String userId = user == null ? null : user.getObjectId();
        EXECUTOR.execute(() -> {
            T result = null;
            ApiError error = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(config.serverUrl + path).openConnection();
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-Client-Id", config.clientId);
                connection.setRequestProperty("X-Client-Token", config.clientToken);
                // With no signed-in user, the X-User-Id header is left off entirely.
                if (userId != null) {
                    connection.setRequestProperty("X-User-Id", userId);
                }
                // Turning on output makes HttpURLConnection send a POST. With no body, the request
                // stays a GET.
                if (body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                // Any 2xx answer counts as success, for example 204 / 100 == 2. Any other status
                // reads the error stream instead.
                boolean ok = status / 100 == 2;
                try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
                    JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    if (ok) {
                        result = parser.parse(answer);
                    } else {
                        // Uses the server's own code when present, and the HTTP status otherwise.
                        // For example, a 404 whose body has no code gives ApiError(404, ""), since
                        // optString returns "" for a missing key.
                        error = new ApiError(answer.optInt("code", status), answer.optString("error"));
                    }
                }
            } catch (Exception e) {
                // Any failure along the way ends here as an ApiError: a bad URL, I/O, unparsable
                // JSON or a parser exception. An e_2 keeps its code, and everything else gets
                // UNKNOWN.
                error = ApiError.fromThrowable(e);
            }
            // The callbacks run outside the try, so an exception thrown from onSuccess is not
            // turned into a second, onError callback.
            if (error == null) {
                onSuccess.accept(result);
            } else {
                onError.accept(error);
            }
        });
    }
}

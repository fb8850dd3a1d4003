/*
 * Building and sending an event share state: withTrackerType and withTrackerEvent store values on
 * the single instance, and track serializes them. So the three calls have to run back to back,
 * with no other thread setting up its own event in between. The body is built on the caller's
 * thread, and only the POST runs on the single sender thread, which keeps events in the order
 * track was called. An event whose JSON fails to build, or one tracked before init, is logged and
 * dropped. A failed POST is logged and not retried.
 */
package com.tds.common.tracker;

import com.tds.common.tracker.model.LoginModel;
import com.tds.common.tracker.model.PageModel;
import com.tds.common.tracker.model.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import log.Logger;

/**
 * Builds one event at a time and posts it as JSON to the analytics endpoint, in order, off the
 * calling thread.
 */
public class TdsTrackerManager {
    private static final TdsTrackerManager INSTANCE = new TdsTrackerManager();

    private final Executor sender = Executors.newSingleThreadExecutor();
    private volatile String endpoint;
    /**
     * These stay as last set, so calling track again without new with-calls sends the same event
     * again.
     */
    private int trackerType;
    private TrackerEvent event;

    public static TdsTrackerManager getInstance() {
        return INSTANCE;
    }

    /**
     * The game gives the analytics endpoint once, before the first event.
     */
    public void init(String endpointUrl) {
        endpoint = endpointUrl;
    }

    public TdsTrackerManager withTrackerType(int trackerType) {
        this.trackerType = trackerType;
        return this;
    }

    public TdsTrackerManager withTrackerEvent(TrackerEvent event) {
        this.event = event;
        return this;
    }

    public void track() {
        // endpoint is read once, so the null check and the send use the same value even if init
        // runs again meanwhile.
        final String url = endpoint;
        final byte[] body;
        try {
            // tracker_type is put after the models have written their fields, so it replaces any
            // tracker_type a model wrote.
            body = event.toJson().put("tracker_type", trackerType).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            Logger.error(e.getMessage());
            return;
        }
        if (url == null) {
            Logger.error("analytics endpoint not set, event dropped");
            return;
        }
        sender.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                // getResponseCode sends the request and waits for the answer. Any answer code, 2xx
                // or not, is only logged.
                Logger.debug("tracked event, answer " + connection.getResponseCode());
            } catch (IOException e) {
                Logger.error(e.getMessage());
            }
        });
    }

    /**
     * toJson has each set model write into one shared JSONObject, page first, then login, then
     * user. Models that are not set are skipped.
     */
    public static class TrackerEvent {
        private PageModel pageModel;
        private LoginModel loginModel;
        private UserModel meModel;

        public TrackerEvent withPageModel(PageModel pageModel) {
            this.pageModel = pageModel;
            return this;
        }

        public TrackerEvent withLoginModel(LoginModel loginModel) {
            this.loginModel = loginModel;
            return this;
        }

        public TrackerEvent withMeModel(UserModel meModel) {
            this.meModel = meModel;
            return this;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            if (pageModel != null) {
                pageModel.writeTo(json);
            }
            if (loginModel != null) {
                loginModel.writeTo(json);
            }
            if (meModel != null) {
                meModel.writeTo(json);
            }
            return json;
        }
    }
}

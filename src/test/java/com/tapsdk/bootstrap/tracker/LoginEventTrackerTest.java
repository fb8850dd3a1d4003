/*
 * Drives the login event tracker's static calls and reads the JSON events that reach the stub
 * server's analytics path, in arrival order. Each test starts from an emptied event list, then
 * polls until the expected number of events has arrived and asserts the count is exactly that. The
 * tests check which calls share a login session id, when the id in slot 1 is cleared, and which
 * fields each event carries.
 */
package com.tapsdk.bootstrap.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cn.leancloud.StubServer;

import com.tapsdk.Cloud;
import com.tapsdk.bootstrap.account.TDSUser;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;
import com.taptap.sdk.tracker.event.AuthorizationBackEvent;
import com.taptap.sdk.tracker.event.AuthorizationOpenEvent;
import com.tds.common.tracker.TdsTrackerManager;
import com.tds.common.tracker.session.SessionIdManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginEventTrackerTest {
    private StubServer server;

    @Before
    public void pointTrackerAtServer() throws Exception {
        server = Cloud.server();
        TdsTrackerManager.getInstance().init(server.url() + "/analytics");
        // Cleared after init so events left over from earlier tests do not count toward this
        // test's totals.
        server.events().clear();
    }

    private List<JSONObject> events(int count) throws Exception {
        // Waits at most 500 × 10 ms, about five seconds; the exact-count check then fails on too
        // few events, or on extras that have already arrived.
        for (int i = 0; i < 500 && server.events().size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, server.events().size());
        return server.events();
    }

    @Test
    public void successfulFlowSharesOneSession() throws Exception {
        TDSUser user = Cloud.user("player");
        TapLoginHelper.signIn(new Profile("open-1", "Player One"));
        LoginEventTracker.trackAuthorizationStart();
        LoginEventTracker.trackAuthorizationOpen(new AuthorizationOpenEvent("taptap"));
        LoginEventTracker.trackAuthorizationBack(new AuthorizationBackEvent("taptap"));
        LoginEventTracker.trackAuthorizationProfile();
        LoginEventTracker.trackAuthorizationToken();
        LoginEventTracker.trackAuthorizationSuccess();
        LoginEventTracker.trackTdsLoginStart();
        LoginEventTracker.trackTdsLoginSuccess(false);
        // Right after the non-auto success the session in slot 1 is already gone, before the auto
        // success is sent.
        assertNull(SessionIdManager.getInstance().getSessionId(1));
        LoginEventTracker.trackTdsLoginSuccess(true);

        List<JSONObject> events = events(9);
        String session = events.get(0).getString("login_session_id");
        // The first eight events, from authorization start through the non-auto TDS login success,
        // all carry the same session id and tracker type 0.
        for (JSONObject event : events.subList(0, 8)) {
            assertEquals(session, event.getString("login_session_id"));
            assertEquals(0, event.getInt("tracker_type"));
        }
        assertEquals("page_taptap_authorization_taptap_client", events.get(1).getString("page_id"));
        assertEquals("TapTap\u5ba2\u6237\u7aef", events.get(1).getString("page_name"));
        assertEquals("appear", events.get(1).getString("page_action"));
        assertEquals("disappear", events.get(2).getString("page_action"));
        JSONObject success = events.get(7);
        assertEquals("tds_login_success", success.getString("login_action"));
        assertEquals("taptap", success.getString("login_type"));
        assertEquals("open-1", success.getString("taptap_open_id"));
        assertEquals("Player One", success.getString("tds_user_name"));
        assertEquals(user.getObjectId(), success.getString("tds_user_id"));
        // The auto success, sent after the session ended, is typed auto and carries no session id.
        assertEquals("auto", events.get(8).getString("login_type"));
        assertFalse(events.get(8).has("login_session_id"));
    }

    @Test
    public void cancelAndFailuresEndTheirSessions() throws Exception {
        // Three flows each open a session with start and close it with cancel, authorization
        // failure, or TDS login failure.
        LoginEventTracker.trackAuthorizationStart();
        LoginEventTracker.trackAuthorizationCancel();
        LoginEventTracker.trackAuthorizationStart();
        LoginEventTracker.trackAuthorizationFail("denied");
        LoginEventTracker.trackAuthorizationStart();
        LoginEventTracker.trackTdsLoginFail("server down");
        assertNull(SessionIdManager.getInstance().getSessionId(1));

        List<JSONObject> events = events(6);
        // Events pair up as start then end, at indices 0–1, 2–3 and 4–5, each pair sharing one id.
        for (int i = 0; i < 6; i += 2) {
            assertNotNull(events.get(i).getString("login_session_id"));
            assertEquals(events.get(i).getString("login_session_id"), events.get(i + 1).getString("login_session_id"));
        }
        // Each start registers a fresh random id, so consecutive flows get different ids.
        assertNotEquals(events.get(0).getString("login_session_id"), events.get(2).getString("login_session_id"));
        assertEquals("taptap_authorization_cancel", events.get(1).getString("login_action"));
        assertEquals("denied", events.get(3).getString("login_error_msg"));
        assertEquals("tds_login_fail", events.get(5).getString("login_action"));
        assertEquals("server down", events.get(5).getString("login_error_msg"));
    }

    @Test
    public void unsupportedAuthorizationTypeDropsOnlyThatEvent() throws Exception {
        // Neither the unsupported type nor the null type sends an event; the later start still
        // sends exactly one, so only those two were dropped.
        LoginEventTracker.trackAuthorizationOpen(new AuthorizationOpenEvent("qq"));
        LoginEventTracker.trackAuthorizationBack(new AuthorizationBackEvent(null));
        LoginEventTracker.trackAuthorizationStart();
        assertEquals("taptap_authorization_start", events(1).get(0).getString("login_action"));
    }
}

/*
 * Reports login-flow steps to the tracker: each method builds a TrackerEvent with a page model and
 * a login model that holds an action string and the session id of slot 1, then calls track().
 * trackAuthorizationStart resets and registers slot 1. The cancel, fail, TDS-login-fail and
 * TDS-login-success methods unregister it after tracking, so one flow's events share a session id
 * only when start runs first. trackAuthorizationOpen stores the auth type in static state, and
 * trackTdsLoginSuccess reads it back. All methods are static synchronized on the class, so they
 * run one at a time and that field is read and written under one lock.
 */
package com.tapsdk.bootstrap.tracker;

import cn.leancloud.LCObject;

import com.tapsdk.bootstrap.account.TDSUser;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;
import com.taptap.sdk.tracker.event.AuthorizationBackEvent;
import com.taptap.sdk.tracker.event.AuthorizationOpenEvent;
import com.tds.common.tracker.TdsTrackerManager;
import com.tds.common.tracker.annotations.Page;
import com.tds.common.tracker.model.LoginModel;
import com.tds.common.tracker.model.PageModel;
import com.tds.common.tracker.model.UserModel;
import com.tds.common.tracker.session.SessionIdManager;

import log.Logger;

public class LoginEventTracker {

    /**
     * Set only by trackAuthorizationOpen and never cleared, so it stays empty until an open event
     * and afterwards keeps the last type seen, even across later flows.
     */
    private static String currentAuthType = "";

    /**
     * The page id and name come from the auth type, e.g. "taptap" gives id
     * "page_taptap_authorization_taptap_client", with page action "disappear". An unsupported type
     * makes the helper throw, so no event is tracked.
     */
    public static synchronized void trackAuthorizationBack(AuthorizationBackEvent event) {
        Logger.debug("track authorizationBack " + event.getAuthorizationType());
        try {
            TdsTrackerManager.getInstance()
                    .withTrackerType(0)
                    .withTrackerEvent(new TdsTrackerManager.TrackerEvent()
                            .withPageModel(new PageModel().withPageId(getAuthorizationPageId(event.getAuthorizationType())).withPageName(getAuthorizationPageName(event.getAuthorizationType())).withPageAction("disappear"))
                            .withLoginModel(
                                    new LoginModel()
                                            .withLoginType(event.getAuthorizationType())
                                            .withLoginAction("taptap_authorization_back")
                                            .withLoginSessionId(SessionIdManager.getInstance().getSessionId(1)))
                    ).track();
        } catch (Exception e) {
            // The error is only logged, never rethrown, so the caller cannot tell that tracking
            // failed. A null auth type makes the string switch throw NullPointerException, which
            // also ends up here.
            Logger.error(e.getMessage());
        }
    }

    /**
     * Unlike the open and back methods there is no try block, so a tracker exception reaches the
     * caller.
     */
    public static synchronized void trackAuthorizationCancel() {
        Logger.debug("track authorization cancel");
        TdsTrackerManager.getInstance()
                .withTrackerType(0)
                .withTrackerEvent(new TdsTrackerManager.TrackerEvent()
                        .withPageModel(new PageModel().withPageId("page_game").withPageName("\u6e38\u620f"))
                        .withLoginModel(
                                new LoginModel()
                                        .withLoginAction("taptap_authorization_cancel")
                                        .withLoginSessionId(SessionIdManager.getInstance().getSessionId(1)))

                ).track();
        // Unregistered only after track(), so the cancel event still carries the session id of the
        // flow it ends.
        SessionIdManager.getInstance().unRegisterSession(1);
    }

    /**
     * failMsg is sent as the login error message, and the session ends after the event, as in
     * trackAuthorizationCancel.
     */
    public static synchronized void trackAuthorizationFail(String failMsg) {
        Logger.debug("track authorization fail " + failMsg);
        TdsTrackerManager.getInstance()
                .withTrackerType(0)
                .withTrackerEvent(new TdsTrackerManager.TrackerEvent()
                        .withPageModel(new PageModel().withPageId("page_game").withPageName("\u6e38\u620f"))
                        .withLoginModel(
                                new LoginModel()
                                        .withLoginAction("taptap_authorization_fail")
                                        .withLoginSessionId(SessionIdManager.getInstance().getSessionId(1))
                                        .withLoginErrorMsg(failMsg))
                ).track();
        SessionIdManager.getInstance().unRegisterSession(1);
    }

    public static synchronized void trackAuthorizationOpen(AuthorizationOpenEvent event) {
        Logger.debug("track authorizationOpen " + event.getAuthorizationType());
        // Stored before tracking and before the page helpers can throw, so an unsupported type is
        // still remembered and later reported by trackTdsLoginSuccess.
        currentAuthType = event.getAuthorizationType();

        try {
            TdsTrackerManager.getInstance()
                    .withTrackerType(0)
                    .withTrackerEvent(new TdsTrackerManager.TrackerEvent()
                            .withPageModel(new PageModel().withPageId(getAuthorizationPageId(event.getAuthorizationType())).withPageName(getAuthorizationPageName(event.getAuthorizationType())).withPageAction("appear"))
                            .withLoginModel(
                                    new LoginModel()
                                            .withLoginType(event.getAuthorizationType())
                                            .withLoginAction("taptap_authorization_open")
                                            .withLoginSessionId(SessionIdManager.getInstance().getSessionId(1)))
                    ).track();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Does not end the session; the flow goes on to later events under the same id.
     */
    public static synchronized void trackAuthorizationProfile() {
        Logger.debug("track authorization profile");
        TdsTrackerManager.getInstance()
                .withTrackerType(0)
                .withTrackerEvent(new TdsTrackerManager.TrackerEvent()
                        .withPageModel(new PageModel().withPageId("page_game").withPageName("\u6e38\u620f"))
                        .withLoginModel(
                                new LoginModel()
                                        .withLoginAction("taptap_authorization_profile")
                                        .withLoginSessionId(SessionIdManager.getInstance().getSessionId(1)))
                ).track();

    }

    /**
     * Unregistering before registering restarts slot 1 even when an earlier flow never reached an
     * event that ends it.
     */
    public static synchronized void trackAuthorizationStart() {
        SessionIdManager.getInstance().unRegisterSession(1);
        SessionIdManager.getInstance().registerSession(1);
        Logger.debug("track authorization start");
        TdsTrackerManager.getInstance()
                .withTrackerType(0)
                .withTrackerEvent(new TdsTrackerManager.TrackerEvent()
                        .withPageModel(new PageModel().withPageId("page_game").withPageName("\u6e38\u620f"))
                        .withLoginModel(
                                new LoginModel()
                                        .withLoginAction("taptap_authorization_start")
                                        .withLoginSessionId(SessionIdManager.getInstance().getSessionId(1)))
                ).track();
    }

    /**
     * Authorization success leaves the session open, so the TDS login events that follow carry the
     * same id; only trackTdsLoginFail or trackTdsLoginSuccess ends it.
     */
    public static synchronized void trackAuthorizationSuccess() {
        Logger.debug("track authorization success");
        TdsTrackerManager.getInstance()
                .withTrackerType(0)
                .withTrackerEvent(new TdsTrackerManager.TrackerEvent()
                        .withPageModel(new PageModel().withPageId("page_game").withPageName("\u6e38\u620f"))
                        .withLoginModel(
                                new LoginModel()
                                        .withLoginAction("taptap_authorization_success")
                                        .withLoginSessionId(SessionIdManager.getInstance().getSessionId(1)))
                ).track();
    }

    // 记录拿到 token
    public static synchronized void trackAuthorizationToken() {
        Logger.debug("track authorization token");
        TdsTrackerManager.getInstance()
                .withTrackerType(0)
                .withTrackerEvent(new TdsTrackerManager.TrackerEvent()
                        .withPageModel(new PageModel().withPageId("page_game").withPageName("\u6e38\u620f"))
                        .withLoginModel(
                                new LoginModel()
                                        .withLoginAction("taptap_authorization_token")
                                        .withLoginSessionId(SessionIdManager.getInstance().getSessionId(1)))
                ).track();
    }

    /**
     * Three auth types are supported. Any other value throws a checked Exception, which both
     * callers catch and log.
     */
    @Page.StringID
    private static String getAuthorizationPageId(String authType) throws Exception {
        switch (authType) {
            case "cloud_play":
                return "taptap_authorization_cloud_play";
            case "taptap":
                return "page_taptap_authorization_taptap_client";
            case "webview":
                return "page_taptap_authorization_web";
            default:
                throw new Exception("not support pageId");
        }
    }

    @Page.StringName
    private static String getAuthorizationPageName(String authType) throws Exception {
        // Must accept the same keys as getAuthorizationPageId. Both throw the same message for
        // unknown types, so a new auth type needs a case in each.
        switch (authType) {
            case "cloud_play":
                return "\u4e91\u73a9";
            case "taptap":
                return "TapTap\u5ba2\u6237\u7aef";
            case "webview":
                return "TapTap\u7f51\u9875\u6388\u6743";
            default:
                throw new Exception("not support pageId");
        }
    }

    // 登录服务器失败
    public static synchronized void trackTdsLoginFail(String failMsg) {
        // failMsg goes into the event's error field but not into the debug log line.
        Logger.debug("track tdsLogin fail");
        TdsTrackerManager.getInstance()
                .withTrackerType(0)
                .withTrackerEvent(new TdsTrackerManager.TrackerEvent()
                        .withPageModel(new PageModel().withPageId("page_game").withPageName("\u6e38\u620f"))
                        .withLoginModel(
                                new LoginModel()
                                        .withLoginAction("tds_login_fail")
                                        .withLoginSessionId(SessionIdManager.getInstance().getSessionId(1))
                                        .withLoginErrorMsg(failMsg))
                ).track();
        SessionIdManager.getInstance().unRegisterSession(1);
    }

    // 开始登录服务器流程
    public static synchronized void trackTdsLoginStart() {
        // Does not register a session; it relies on the slot 1 session opened by
        // trackAuthorizationStart.
        Logger.debug("track tdsLogin start");
        TdsTrackerManager.getInstance()
                .withTrackerType(0)
                .withTrackerEvent(new TdsTrackerManager.TrackerEvent()
                        .withPageModel(new PageModel().withPageId("page_game").withPageName("\u6e38\u620f"))
                        .withLoginModel(
                                new LoginModel()
                                        .withLoginAction("tds_login_start")
                                        .withLoginSessionId(SessionIdManager.getInstance().getSessionId(1)))
                ).track();
    }

    // 登录服务器成功
    public static synchronized void trackTdsLoginSuccess(boolean isAutoLogin) {
        Logger.debug("track tdsLogin success");
        // An automatic login reports "auto". Otherwise the last opened type is used, e.g.
        // "webview" after a webview open, or "" if no open event has occurred yet.
        String authType = isAutoLogin ? "auto" : currentAuthType;
        Profile currentProfile = TapLoginHelper.getCurrentProfile();
        UserModel userModel = new UserModel();
        LCObject user = TDSUser.currentUser();
        // tdsUserId stays unset when no user is signed in, while the open id and name fall back to
        // "" when there is no profile.
        if (user != null) {
            userModel.tdsUserId = user.getObjectId();
        }
        userModel.taptapOpenId = currentProfile != null ? currentProfile.getOpenid() : "";
        userModel.tdsUserName = currentProfile != null ? currentProfile.getName() : "";
        TdsTrackerManager.getInstance()
                .withTrackerType(0)
                .withTrackerEvent(new TdsTrackerManager.TrackerEvent()
                        .withPageModel(new PageModel().withPageId("page_game").withPageName("\u6e38\u620f"))
                        .withLoginModel(
                                new LoginModel()
                                        .withLoginType(authType)
                                        .withLoginAction("tds_login_success")
                                        .withLoginSessionId(SessionIdManager.getInstance().getSessionId(1)))
                        .withMeModel(userModel)
                ).track();
        // Ends the login session once success is recorded, so the next flow must begin with
        // trackAuthorizationStart.
        SessionIdManager.getInstance().unRegisterSession(1);
    }

}

/*
 * Acts as the entry point for friend features. Most request methods check that the SDK is ready
 * and validate their input. They then either hand the work to a service singleton or run a
 * friendship query or follow call on the current TDSUser, turning the RxJava result into a
 * FriendCallback or ListCallback. Readiness needs both the initialized flag set by initialize and
 * SdkCore reporting ready. Methods ending in ById first resolve a target code through
 * fetchFriendInfo and then call their object-id counterparts. Settings are fetched once and
 * cached, and syncFriendSettings applies them and replays events queued by handleOrQueueEvent
 * while the SDK was not ready.
 */
package com.tapsdk.friends;

import android.app.Activity;
import android.text.TextUtils;

import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.e_2;
import cn.leancloud.g_2;
import cn.leancloud.h_2;
import cn.leancloud.json.d_2;

import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.friends.constants.FriendConstants.RequestAction;
import com.tapsdk.friends.dao.FriendDao;
import com.tapsdk.friends.dao.FriendRequestDao;
import com.tapsdk.friends.entities.FriendEntry;
import com.tapsdk.friends.entities.FriendResult;
import com.tapsdk.friends.entities.FriendSettings;
import com.tapsdk.friends.entities.FriendStatus;
import com.tapsdk.friends.entities.FriendTarget;
import com.tapsdk.friends.entities.RelationResult;
import com.tapsdk.friends.entities.UserRelation;
import com.tapsdk.friends.net.ApiClient;
import com.tapsdk.friends.service.ContactService;
import com.tapsdk.friends.service.FriendActionService;
import com.tapsdk.friends.service.FriendCacheService;
import com.tapsdk.friends.service.FriendListService;
import com.tapsdk.friends.service.FriendQueryService;
import com.tapsdk.friends.service.FriendSettingsService;
import com.tapsdk.friends.service.RelationService;
import com.tapsdk.friends.utils.FriendLogger;
import com.tapsdk.friends.utils.InviteLinkBuilder;
import com.tds.common.entities.TapConfig;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide facade reached through getInstance; the private constructor keeps callers from
 * making a second instance, so the flags, settings cache and pending events below are shared by
 * every caller.
 */
public class FriendsManager {
    /**
     * Holds the one instance; the JVM initializes the enum constant, and with it the manager,
     * once, on the first access, which only getInstance makes.
     */
    private enum SingletonHolder {
        INSTANCE;
        private final FriendsManager manager = new FriendsManager();
    }

    public static FriendsManager getInstance() {
        return SingletonHolder.INSTANCE.manager;
    }

    // Events received before the SDK is ready, handled after the settings sync
    private Map<String, Map<String, String>> pendingEvents = new HashMap<>();
    /**
     * Set true only as the last step of initialize and never reset; volatile so that a thread
     * calling isSdkReady sees the write made by the thread that ran initialize.
     */
    private volatile boolean initialized = false;
    /**
     * Filled only by setClientId and read by buildInviteLink, which rejects a null or empty value,
     * so setClientId must run before an invite link can be built.
     */
    private String clientId;

    private FriendsManager() {
    }

    /**
     * Runs one queued or live event; only the "invitation" type does anything, and every other
     * type, or a null or empty type, is ignored without calling back.
     */
    private void handleEvent(String type, Map<String, String> params) {
        if (TextUtils.isEmpty(type)) return;
        if (type.equals("invitation")) {
            // Read before the async call so the final values can be used inside the anonymous
            // callback; params must be non-null here, since get is called on it directly.
            final String roleName = params.get("role_name");
            final FriendEventListener listener = FriendListService.getInstance().getListener();
            // The invitation is accepted by sending a friend request to the inviter's user_id
            // through addFriend, which rechecks readiness and rejects an empty id with an error
            // that lands in onError below.
            addFriend(params.get("user_id"), new FriendCallback<Boolean>() {
                @Override
                public void onError(ApiError error) {
                    FriendLogger.log(" add friend fail error = " + error.message);
                    // The listener is fetched once, before the request starts, so a listener added
                    // while the request is in flight is not told about this invitation.
                    if (listener != null) {
                        listener.onInvitationHandled(false, roleName, error);
                    }
                }

                @Override
                public void onSuccess(Boolean result) {
                    // A false result reaches no one: the listener hears only about errors and true
                    // results.
                    if (result) {
                        if (listener != null) {
                            listener.onInvitationHandled(true, roleName, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Both conditions must hold; before initialize runs, SdkCore is not asked at all, so a ready
     * core alone never makes this true.
     */
    private boolean isSdkReady() {
        if (initialized) {
            return SdkCore.getInstance().isReady();
        } else {
            return false;
        }
    }

    /**
     * Shared guard for the wrapper methods. It reports not-initialized ahead of bad input, and it
     * rejects only null, so an empty string id passes and goes on to the server call.
     */
    private boolean checkParams(Object object, FriendCallback callback) {
        if (!isSdkReady()) {
            if (null != callback) {
                callback.onError(ApiError.notInitialized());
            }
            return false;
        }
        if (object == null) {
            if (null != callback) {
                callback.onError(ApiError.invalidParams("invalid config params"));
            }
            return false;
        }
        return true;
    }

    /**
     * Like checkParams, but a user also needs a non-empty object id, because the callers send only
     * that id to FriendActionService.
     */
    private boolean checkUser(TDSUser user, FriendCallback callback) {
        if (!isSdkReady()) {
            if (null != callback) {
                callback.onError(ApiError.notInitialized());
            }
            return false;
        }
        if (user == null || TextUtils.isEmpty(user.getObjectId())) {
            if (null != callback) {
                callback.onError(ApiError.invalidParams("invalid tap friend"));
            }
            return false;
        }
        return true;
    }


    /**
     * Loads one page of the current user's friendship records, then fetches a status for each
     * friend in a second request and joins each user with its status into a FriendEntry.
     */
    private void queryFriends(int off, int max, final ListCallback<FriendEntry> callback) {
        TDSUser currentTapUser = TDSUser.getCurrentUser();
        LCQuery<g_2> friendshipQuery = currentTapUser.friendshipQuery();
        // off and max go into the query exactly as given; getFriends does no range check, unlike
        // getFriendRequests, which clamps a negative offset to zero.
        friendshipQuery.s0(off);
        friendshipQuery.m0(max);
        friendshipQuery.x().subscribe(new Observer<List<g_2>>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onNext(@NonNull List<g_2> friendList) {
                if (friendList != null && friendList.size() != 0) {
                    final List<TDSUser> friends = new ArrayList<>();
                    final List<String> friendIds = new ArrayList<>();
                    // Null records, and records whose user cannot be cast to TDSUser, are skipped,
                    // so friends and friendIds can be shorter than the page and always keep the
                    // same order.
                    for (g_2 item : friendList) {
                        if (item == null) {
                            continue;
                        }
                        TDSUser followee = LCUser.cast(item.a(), TDSUser.class);
                        if (followee != null) {
                            friends.add(followee);
                            friendIds.add(followee.getObjectId());
                        }
                    }
                    // All statuses come from one batched call; a failure there fails the whole
                    // page, even though the users themselves were loaded.
                    ContactService.getInstance().fetchStatuses(friendIds, new ListCallback<FriendStatus>() {
                        @Override
                        public void onError(ApiError error) {
                            if (callback != null) {
                                callback.onError(error);
                            }
                        }

                        @Override
                        public void onSuccess(List<FriendStatus> result) {
                            // Entries are paired by position and the loop runs to the number of
                            // statuses. With friends [A, B] and statuses [sA, sB], the result is
                            // (A, sA), (B, sB), so statuses must come back in friendIds order.
                            int size = result.size();
                            List<FriendEntry> entries = new ArrayList<>();
                            for (int i = 0; i < size; i++) {
                                entries.add(new FriendEntry(friends.get(i), result.get(i)));
                            }
                            if (callback != null) {
                                callback.onSuccess(entries);
                            }
                        }
                    });

                } else {
                    // An empty or null page succeeds with an empty list and skips the status
                    // request.
                    if (null != callback) {
                        callback.onSuccess(new ArrayList<FriendEntry>());
                    }
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                if (callback != null) {
                    callback.onError(ApiError.fromThrowable(e));
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Cached server settings. fetchSettings reuses them while isValid holds and replaces them on
     * each successful fetch; clearCache does not reset this field.
     */
    private FriendSettings friendSettings;

    /**
     * Reports true at once when valid settings are cached, and fetches them otherwise. The
     * callback only learns that settings are in place, never their values; a null callback is
     * allowed.
     */
    private void fetchSettings(final FriendCallback<Boolean> callback) {
        if (friendSettings != null && friendSettings.isValid()) {
            if (callback != null) {
                callback.onSuccess(true);
            }
        } else {
            // This call makes no readiness check of its own, so callers must have initialized the
            // SDK first.
            FriendSettingsService.getInstance().fetchSettings(new FriendCallback<FriendSettings>() {
                @Override
                public void onError(ApiError error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }

                @Override
                public void onSuccess(FriendSettings result) {
                    // Stored before the callback runs, so code inside the callback, such as
                    // syncFriendSettings, can read the new settings.
                    friendSettings = result;
                    if (callback != null) {
                        callback.onSuccess(true);
                    }
                }
            });
        }
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Set by the first initialize call only; null until then, so getConfig returns null before
     * initialization.
     */
    private TapConfig config;


    public TapConfig getConfig() {
        return config;
    }

    /**
     * Sends an accept, decline or delete for one friend request on behalf of the current user; map
     * is passed only with ACCEPT.
     */
    public void handleFriendRequest(RequestAction action, h_2 request, Map<String, Object> map,
                                    final FriendCallback<Boolean> callback) {
        if (!isSdkReady()) {
            if (null != callback) {
                callback.onError(ApiError.notInitialized());
            }
            return;
        }
        // Checked after readiness, so an uninitialized SDK reports not-initialized even when
        // request is also null.
        if (request == null) {
            if (null != callback) {
                callback.onError(ApiError.invalidParams(null));
            }
            return;
        }
        // Shared by ACCEPT and DECLINE; it reports true for any emitted request and ignores its
        // contents.
        Observer<h_2> requestObserver = new Observer<h_2>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onNext(@NonNull h_2 friendRequest) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                if (callback != null) {
                    callback.onError(ApiError.fromThrowable(e));
                }
            }

            @Override
            public void onComplete() {

            }

        };

        Observable<h_2> observable;
        if (action == RequestAction.ACCEPT) {
            observable = TDSUser.currentUser().acceptFriendshipRequest(request, map);
        } else if (action == RequestAction.DECLINE) {
            observable = TDSUser.currentUser().declineFriendshipRequest(request);
        } else if (action == RequestAction.DELETE) {
            // DELETE emits a Boolean rather than a request, so it gets its own observer that
            // forwards that value, and it returns early because observable is never assigned on
            // this path.
            TDSUser.currentUser().deleteFriendshipRequest(request).subscribe(new Observer<Boolean>() {
                @Override
                public void onSubscribe(@NonNull Disposable d) {

                }

                @Override
                public void onNext(@NonNull Boolean aBoolean) {
                    if (callback != null) {
                        callback.onSuccess(aBoolean);
                    }
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    if (callback != null) {
                        callback.onError(ApiError.fromThrowable(e));
                    }
                }

                @Override
                public void onComplete() {

                }
            });
            return;
        } else {
            // Every other action fails with an unsupported error built from the action's value and
            // the method name.
            if (null != callback) {
                callback.onError(ApiError.unsupported(action.value, "handleFriendRequest"));
            }
            return;
        }
        // Reached only for ACCEPT and DECLINE, the two branches that assign observable.
        observable.subscribe(requestObserver);
    }

    /**
     * One-time setup; a later call, even with another activity or config, returns at once and
     * keeps the first config.
     */
    protected void initialize(Activity activity, TapConfig config) {
        if (initialized) {
            return;
        }
        // The order matters: config, SdkCore and ApiClient are set before the flag turns true, so
        // isSdkReady cannot pass while the network client is still unset.
        this.config = config;
        SdkCore.getInstance().init(activity);
        ApiClient.init(activity.getApplication(), config);
        initialized = true;
        // Starts a settings prefetch with no callback, so its result and any failure go
        // unreported; pending events are not replayed here but only in syncFriendSettings.
        fetchSettings(null);
    }

    /**
     * Clears the in-memory cache and both local DAO stores, with no readiness check; the cached
     * friendSettings survive.
     */
    public void clearCache() {
        FriendCacheService.getInstance().clear();
        FriendDao.getInstance().clear();
        FriendRequestDao.getInstance().clear();
    }


    /**
     * Makes sure settings are loaded and applies their cache config. It then drains the events
     * queued while the SDK was not ready, which makes it the only point where queued invitations
     * are handled.
     */
    public void syncFriendSettings(final FriendCallback<Boolean> callback) {
        if (!isSdkReady()) {
            if (null != callback) {
                callback.onError(ApiError.notInitialized());
            }
            return;
        }

        fetchSettings(new FriendCallback<Boolean>() {
            @Override
            public void onError(ApiError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(Boolean result) {
                // The cache config is applied only when the settings are valid and enabled;
                // otherwise the caller still gets true and the cache keeps its current config.
                if (friendSettings != null && friendSettings.isValid() && friendSettings.isEnabled()) {
                    FriendCacheService.getInstance().applyCacheConfig(friendSettings.getCacheConfig());
                }

                // The caller is told of success before the queued events run, so their outcomes
                // reach the FriendEventListener and never this callback.
                if (callback != null) {
                    callback.onSuccess(true);
                }
                // Events run in HashMap order, not arrival order, and each one starts its own
                // async request.
                for (String key : pendingEvents.keySet()) {
                    Map<String, String> params = pendingEvents.get(key);
                    handleEvent(key, params);
                }
                // Cleared only on success; if the settings fetch fails, the queue is kept for the
                // next sync.
                pendingEvents.clear();
            }
        });
    }

    /**
     * Group and relation calls go through checkParams and are passed on unchanged to
     * RelationService, which also receives the callback.
     */
    public void queryGroupInfo(UserRelation relation, String source, FriendCallback<RelationResult> callback) {
        if (!checkParams(relation, callback)) {
            return;
        }
        RelationService.getInstance().queryGroupInfo(relation, source, callback);
    }

    public void updateGroupInfo(UserRelation relation, String source, FriendCallback<RelationResult> callback) {
        if (!checkParams(relation, callback)) {
            return;
        }
        RelationService.getInstance().updateGroupInfo(relation, source, callback);
    }

    public void deleteGroupInfo(UserRelation relation, String source, FriendCallback<RelationResult> callback) {
        if (!checkParams(relation, callback)) {
            return;
        }
        RelationService.getInstance().deleteGroupInfo(relation, source, callback);
    }

    /**
     * Only readiness is checked; offset and pageSize go straight into queryFriends.
     */
    public void getFriends(int offset, int pageSize, ListCallback<FriendEntry> callback) {
        if (!isSdkReady()) {
            if (null != callback) {
                callback.onError(ApiError.notInitialized());
            }
            return;
        }

        queryFriends(offset, pageSize, callback);
    }

    /**
     * Returns one page of the current user's friendship requests of the given type, as raw records
     * without any status lookup.
     */
    public void getFriendRequests(int type, int offset, int pageSize, final ListCallback<h_2> callback) {
        if (!isSdkReady()) {
            if (null != callback) {
                callback.onError(ApiError.notInitialized());
            }
            return;
        }

        TDSUser currentTapUser = TDSUser.getCurrentUser();
        LCQuery<h_2> query = currentTapUser.friendshipRequestQuery(type, false, true);
        // A negative offset is clamped, so -1 or -5 becomes 0; pageSize is passed through
        // unchecked.
        offset = offset <= -1 ? 0 : offset;
        query.s0(offset);
        query.m0(pageSize);
        query.x().subscribe(new Observer<List<h_2>>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onNext(@NonNull List<h_2> users) {
                // The page is forwarded as received, so an empty result is a successful empty
                // list.
                if (callback != null) {
                    callback.onSuccess(users);
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                if (callback != null) {
                    callback.onError(ApiError.fromThrowable(e));
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    public void modifyGroup(UserRelation relation, String source, FriendCallback<RelationResult> callback) {
        if (!checkParams(relation, callback)) {
            return;
        }
        RelationService.getInstance().modifyGroup(relation, source, callback);
    }

    /**
     * Friend-target updates share one pattern: checkParams rejects a null target, then
     * FriendActionService does the work and calls back.
     */
    public void modifyFriendInfo(FriendTarget friendTarget, String source, FriendCallback<FriendResult> callback) {
        if (!checkParams(friendTarget, callback)) {
            return;
        }
        FriendActionService.getInstance().modifyFriendInfo(friendTarget, source, callback);
    }

    public void updateFriendTag(FriendTarget friendTarget, String source, FriendCallback<FriendResult> callback) {
        if (!checkParams(friendTarget, callback)) {
            return;
        }
        FriendActionService.getInstance().updateFriendTag(friendTarget, source, callback);
    }

    public void updateFriendState(FriendTarget friendTarget, String source, FriendCallback<FriendResult> callback) {
        if (!checkParams(friendTarget, callback)) {
            return;
        }
        FriendActionService.getInstance().updateFriendState(friendTarget, source, callback);
    }

    public void updateFriendAlias(FriendTarget friendTarget, String source, FriendCallback<FriendResult> callback) {
        if (!checkParams(friendTarget, callback)) {
            return;
        }
        FriendActionService.getInstance().updateFriendAlias(friendTarget, source, callback);
    }


    /**
     * Listeners are held by FriendListService; handleEvent reads the current one from there when
     * an invitation arrives.
     */
    public void addListener(FriendEventListener listener) {
        FriendListService.getInstance().addListener(listener);
    }

    public void clearListeners() {
        FriendListService.getInstance().clearListeners();
    }

    /**
     * Returns matching entries as a list, while fetchFriendInfo below returns a single entry; both
     * only check readiness and leave targetCode validation to FriendQueryService.
     */
    public void fetchFriend(final String targetCode, ListCallback<FriendEntry> callback) {
        if (!isSdkReady()) {
            if (callback != null) {
                callback.onError(ApiError.notInitialized());
            }
            return;
        }
        FriendQueryService.getInstance().fetchFriend(targetCode, callback);
    }


    /**
     * Used by every ById method to turn a target code into a FriendEntry, so its readiness check
     * also guards those methods.
     */
    public void fetchFriendInfo(final String targetCode, FriendCallback<FriendEntry> callback) {
        if (!isSdkReady()) {
            if (callback != null) {
                callback.onError(ApiError.notInitialized());
            }
            return;
        }
        FriendQueryService.getInstance().fetchFriendInfo(targetCode, callback);
    }

    /**
     * Builds an invite link and throws it away, reporting only true or the error; readiness and
     * clientId are checked inside buildInviteLink.
     */
    public void prepareInvite(final FriendCallback<Boolean> callback) {
        buildInviteLink(new FriendCallback<String>() {
            @Override
            public void onSuccess(String invite) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onError(ApiError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Passes the target code and name prefix to ContactService unchanged after the readiness
     * check.
     */
    public void addToBlacklist(final String targetCode, final String namePrefix, final FriendCallback<Boolean> callback) {
        if (!isSdkReady()) {
            if (null != callback) {
                callback.onError(ApiError.notInitialized());
            }
            return;
        }
        ContactService.getInstance().addToBlacklist(targetCode, namePrefix, callback);
    }


    public void syncContacts(final Map<String, String> contacts,
                             final FriendCallback<Boolean> callback) {
        if (!isSdkReady()) {
            if (null != callback) {
                callback.onError(ApiError.notInitialized());
            }
            return;
        }
        ContactService.getInstance().syncContacts(contacts, callback);
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Only the user's object id is sent, so a placeholder TDSUser that carries just an id is
     * enough.
     */
    public void removeFriend(final TDSUser taperson, final FriendCallback<Boolean> callback) {
        if (!checkUser(taperson, callback)) {
            return;
        }
        FriendActionService.getInstance().removeFriend(taperson.getObjectId(), callback);
    }

    /**
     * Two steps: resolve the code to a user, then removeFriend, which checks the resolved user
     * again and fails if it has no object id.
     */
    public void removeFriendById(final String targetCode, final FriendCallback<Boolean> callback) {
        fetchFriendInfo(targetCode, new FriendCallback<FriendEntry>() {
            @Override
            public void onError(ApiError error) {
                if (null != callback) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(FriendEntry entry) {
                removeFriend(entry.getUser(), callback);
            }
        });
    }

    public void blockFriend(final TDSUser taperson, final FriendCallback<Boolean> callback) {
        if (!checkUser(taperson, callback)) {
            return;
        }

        FriendActionService.getInstance().blockFriend(taperson.getObjectId(), callback);
    }


    /**
     * Same resolve-then-act chain as removeFriendById; lookup errors are passed through unchanged.
     */
    public void blockFriendById(final String targetCode, final FriendCallback<Boolean> callback) {

        fetchFriendInfo(targetCode, new FriendCallback<FriendEntry>() {
            @Override
            public void onError(ApiError error) {
                if (null != callback) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(FriendEntry entry) {
                blockFriend(entry.getUser(), callback);
            }
        });
    }

    /**
     * A friend request with no extras; see applyFriendship for the checks.
     */
    public void addFriend(String targetCode, final FriendCallback<Boolean> callback) {
        applyFriendship(targetCode, null, callback);
    }

    /**
     * Unlike unfollowUser, this goes through checkParams, which rejects only null, so an empty id
     * is sent on to the server.
     */
    public void unfollowFriend(String followeeId, final FriendCallback<Boolean> callback) {
        if (!checkParams(followeeId, callback)) {
            return;
        }
        TDSUser currentTapUser = TDSUser.getCurrentUser();
        // Any emitted JSON response counts as success; its contents are not inspected.
        Observer<d_2> observer = new Observer<d_2>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onNext(@NonNull d_2 jsonResponse) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                if (callback != null) {
                    callback.onError(ApiError.fromThrowable(e));
                }
            }

            @Override
            public void onComplete() {

            }
        };

        currentTapUser.unfollowInBackground(followeeId).subscribe(observer);
    }

    /**
     * Sends a friendship request from the current user to targetId, with optional extras that may
     * be null.
     */
    public void applyFriendship(final String targetId, final Map<String, Object> extras,
                                final FriendCallback<Boolean> callback) {

        if (!isSdkReady()) {
            if (null != callback) {
                callback.onError(ApiError.notInitialized());
            }
            return;
        }

        // The empty id is placed in the error, so the message carries no useful target.
        if (TextUtils.isEmpty(targetId)) {
            if (callback != null) {
                callback.onError(ApiError.invalidParams(targetId));
            }
            return;
        }
        try {
            // The target is only a reference built from its id, with no fetch, so a wrong id shows
            // up as a server error rather than here; a failure while building it lands in the
            // catch below.
            final TDSUser friendToBeAdded = LCObject.createWithoutData(TDSUser.class, targetId);
            final TDSUser currentTapUser = TDSUser.getCurrentUser();
            Observer<h_2> observer = new Observer<h_2>() {
                @Override
                public void onSubscribe(@NonNull Disposable d) {

                }

                @Override
                public void onNext(@NonNull h_2 friendRequest) {
                    if (callback != null) {
                        callback.onSuccess(true);
                    }
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    if (callback != null) {
                        callback.onError(ApiError.fromThrowable(e));
                    }
                }

                @Override
                public void onComplete() {

                }
            };

            currentTapUser.applyFriendshipInBackground(friendToBeAdded, extras).subscribe(observer);
        } catch (e_2 e) {
            if (callback != null) {
                callback.onError(ApiError.fromException(e));
            }
        }
    }

    /**
     * Resolves the code, then unfollows by the resolved object id through unfollowFriend.
     */
    public void unfollowFriendById(final String targetCode, final FriendCallback<Boolean> callback) {
        fetchFriendInfo(targetCode, new FriendCallback<FriendEntry>() {
            @Override
            public void onError(ApiError error) {
                if (null != callback) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(FriendEntry entry) {
                unfollowFriend(entry.getUser().getObjectId(), callback);
            }
        });
    }

    /**
     * Resolves the code, then sends the request with the same extras through applyFriendship,
     * which checks readiness a second time.
     */
    public void applyFriendshipById(final String targetCode, final Map<String, Object> extras,
                                    final FriendCallback<Boolean> callback) {
        fetchFriendInfo(targetCode, new FriendCallback<FriendEntry>() {
            @Override
            public void onError(ApiError error) {
                if (null != callback) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(FriendEntry entry) {
                applyFriendship(entry.getUser().getObjectId(), extras, callback);
            }
        });
    }

    /**
     * Same id-only pattern as removeFriend and blockFriend, handled by FriendActionService.
     */
    public void unblockFriend(final TDSUser taperson, final FriendCallback<Boolean> callback) {
        if (!checkUser(taperson, callback)) {
            return;
        }
        FriendActionService.getInstance().unblockFriend(taperson.getObjectId(), callback);
    }

    public void unblockFriendById(final String targetCode, final FriendCallback<Boolean> callback) {
        fetchFriendInfo(targetCode, new FriendCallback<FriendEntry>() {
            @Override
            public void onError(ApiError error) {
                if (null != callback) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(FriendEntry entry) {
                unblockFriend(entry.getUser(), callback);
            }
        });
    }

    /**
     * Answers whether the current user has a friendship record for followeeId. It builds the
     * current user's friendship query, keys it to a reference user made from the id, and turns the
     * Integer the query emits into a Boolean.
     */
    public void isFollowing(final String followeeId, final FriendCallback<Boolean> callback) {
        if (!isSdkReady()) {
            if (null != callback) {
                callback.onError(ApiError.notInitialized());
            }
            return;
        }
        if (TextUtils.isEmpty(followeeId)) {
            if (callback != null) {
                callback.onError(ApiError.invalidParams(followeeId));
            }
            return;
        }
        final TDSUser currentTapUser = TDSUser.getCurrentUser();
        LCQuery<g_2> query = currentTapUser.friendshipQuery();
        try {
            // Building the reference can fail with the exception caught below, which is reported
            // through fromException rather than fromThrowable.
            TDSUser user = LCObject.createWithoutData(TDSUser.class, followeeId);
            query.C0("followee", user);
            query.p().subscribe(new Observer<Integer>() {
                @Override
                public void onSubscribe(@NonNull Disposable d) {

                }

                @Override
                public void onNext(@NonNull Integer integer) {
                    if (callback != null) {
                        // Any positive value means following: 1 or 3 gives true, 0 gives false.
                        callback.onSuccess(integer > 0);
                    }
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    if (callback != null) {
                        callback.onError(ApiError.fromThrowable(e));
                    }
                }

                @Override
                public void onComplete() {

                }
            });
        } catch (e_2 e) {
            if (callback != null) {
                callback.onError(ApiError.fromException(e));
            }
        }
    }

    /**
     * Resolves the code and then asks isFollowing; unlike the other ById methods, it validates the
     * code up front.
     */
    public void checkFriendship(final String targetCode, final FriendCallback<Boolean> callback) {

        if (!isSdkReady()) {
            if (null != callback) {
                callback.onError(ApiError.notInitialized());
            }
            return;
        }

        if (TextUtils.isEmpty(targetCode)) {
            if (callback != null) {
                callback.onError(ApiError.invalidParams(" checkFriendship invalid code"));
            }
            return;
        }

        fetchFriendInfo(targetCode, new FriendCallback<FriendEntry>() {
            @Override
            public void onError(ApiError error) {
                // A failed lookup is reported as success with false, not as an error, so the
                // caller cannot tell an unknown code from a network failure.
                if (null != callback) {
                    callback.onSuccess(false);
                }
            }

            @Override
            public void onSuccess(FriendEntry entry) {
                // isFollowing checks readiness again and reports its own errors, such as a
                // resolved user with an empty id, through onError.
                isFollowing(entry.getUser().getObjectId(), callback);
            }
        });
    }


    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Only readiness is checked; the code goes to ContactService as given, and queryContacts below
     * does the same for a list.
     */
    public void queryContact(String code, FriendCallback<Boolean> callback) {
        if (!isSdkReady()) {
            if (null != callback) {
                callback.onError(ApiError.notInitialized());
            }
            return;
        }
        ContactService.getInstance().queryContact(code, callback);
    }


    public void queryContacts(List<String> codes, FriendCallback<Boolean> callback) {

        if (!isSdkReady()) {
            if (null != callback) {
                callback.onError(ApiError.notInitialized());
            }
            return;
        }
        ContactService.getInstance().queryContacts(codes, callback);
    }

    /**
     * Same request as unfollowFriend, but this one also rejects an empty id before calling the
     * server.
     */
    public void unfollowUser(String followeeId, final FriendCallback<Boolean> callback) {
        if (!isSdkReady()) {
            if (null != callback) {
                callback.onError(ApiError.notInitialized());
            }
            return;
        }
        if (TextUtils.isEmpty(followeeId)) {
            if (null != callback) {
                callback.onError(ApiError.invalidParams(followeeId));
            }
            return;
        }
        TDSUser currentTapUser = TDSUser.getCurrentUser();
        Observer<d_2> observer = new Observer<d_2>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onNext(@NonNull d_2 jsonResponse) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                if (callback != null) {
                    callback.onError(ApiError.fromThrowable(e));
                }
            }

            @Override
            public void onComplete() {

            }
        };

        currentTapUser.unfollowInBackground(followeeId).subscribe(observer);
    }


    /**
     * Live events run at once; until the SDK is ready they are held for syncFriendSettings, which
     * replays them.
     */
    public void handleOrQueueEvent(String event, Map<String, String> params) {
        if (isSdkReady()) {
            handleEvent(event, params);
        } else {
            // Keyed by event type, so a second queued "invitation" replaces the first: after
            // invitations from users A and B arrive early, only B's is handled.
            pendingEvents.put(event, params);
        }
    }


    /**
     * Only the user's object id reaches FriendActionService, after checkUser confirms it is
     * present.
     */
    public void cancelRequest(final TDSUser taperson, final FriendCallback<Boolean> callback) {
        if (!checkUser(taperson, callback)) {
            return;
        }

        FriendActionService.getInstance().cancelRequest(taperson.getObjectId(), callback);
    }

    /**
     * Resolve-then-act like the other ById methods; lookup errors go to the caller unchanged.
     */
    public void cancelRequestById(final String targetCode, final FriendCallback<Boolean> callback) {
        fetchFriendInfo(targetCode, new FriendCallback<FriendEntry>() {
            @Override
            public void onError(ApiError error) {
                if (null != callback) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(FriendEntry entry) {
                cancelRequest(entry.getUser(), callback);
            }
        });
    }


    /**
     * Follows followeeId, with extras when they are given; checkParams rejects only a null id.
     */
    public void followUser(String followeeId, final Map<String, Object> extras, final FriendCallback<Boolean> callback) {
        if (!checkParams(followeeId, callback)) {
            return;
        }
        TDSUser currentTapUser = TDSUser.getCurrentUser();
        Observer<d_2> observer = new Observer<d_2>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onNext(@NonNull d_2 jsonResponse) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                if (callback != null) {
                    callback.onError(ApiError.fromThrowable(e));
                }
            }

            @Override
            public void onComplete() {

            }
        };

        Observable<d_2> result;
        // A null extras map picks the one-argument overload rather than passing null through.
        if (extras != null) {
            result = currentTapUser.followInBackground(followeeId, extras);
        } else {
            result = currentTapUser.followInBackground(followeeId);
        }
        result.subscribe(observer);
    }

    /**
     * Resolves the code and follows the resolved user's object id with the same extras.
     */
    public void followUserById(final String targetCode, final Map<String, Object> extras,
                               final FriendCallback<Boolean> callback) {
        fetchFriendInfo(targetCode, new FriendCallback<FriendEntry>() {
            @Override
            public void onError(ApiError error) {
                if (null != callback) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(FriendEntry entry) {
                followUser(entry.getUser().getObjectId(), extras, callback);
            }
        });
    }

    /**
     * Builds the invite link locally from clientId, the inviter's nickname and object id, and the
     * "invitation" type, with no network call.
     */
    public void buildInviteLink(final FriendCallback<String> callback) {
        if (!isSdkReady()) {
            if (null != callback) {
                callback.onError(ApiError.notInitialized());
            }
            return;
        }

        // clientId comes only from setClientId; until then every call fails here with an
        // invalid-params error.
        if (TextUtils.isEmpty(clientId)) {
            if (callback != null) {
                callback.onError(ApiError.invalidParams(clientId));
            }
            return;
        }

        TDSUser inviterUser = TDSUser.currentUser();
        // The nickname is optional: a missing field gives a null name, and any other value is
        // turned into text with toString.
        Object nameObj = inviterUser.get("nickname");
        String inviterNickName = nameObj == null ? null : nameObj.toString();
        String inviterCode = TDSUser.getCurrentUser().getObjectId();
        final String inviteLink = InviteLinkBuilder.build(clientId, inviterNickName, inviterCode, "invitation");
        // The callback runs on the calling thread before this method returns, unlike the async
        // results elsewhere in this class.
        if (callback != null) {
            callback.onSuccess(inviteLink);
        }
    }
}

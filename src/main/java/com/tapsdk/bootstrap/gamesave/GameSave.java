/*
 * Models a cloud-stored game save of the "_GameSave" class, keeping its name, summary, times,
 * progress value and two file attachments in the LCObject key/value store. Path setters wrap local
 * files as LCFile attachments, and the getters read the same keys back. saveInBackground checks
 * name, summary, game file and cover, then binds the record and its files to the signed-in user
 * through the "user" field and one shared ACL before handing off to the base save.
 * listCurrentUserSaves runs a query filtered on that same "user" field. Both report a missing user
 * as an Observable error rather than throwing.
 */
package com.tapsdk.bootstrap.gamesave;

import cn.leancloud.LCACL;
import cn.leancloud.LCFile;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.annotation.LCClassName;
import cn.leancloud.utils.StringUtil;

import io.reactivex.Observable;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * 游戏存档
 */
@LCClassName(GameSave.CLASS_NAME)
public class GameSave extends LCObject {

    /**
     * Used by the class annotation, the constructor and getQuery, so all three always name the
     * same server class.
     */
    public static final String CLASS_NAME = "_GameSave";
    public static final String KEY_NAME = "name";
    public static final String KEY_SUMMARY = "summary";
    public static final String KEY_MODIFIED_AT = "modifiedAt";
    public static final String KEY_PLAYED_TIME = "playedTime";
    public static final String KEY_PROGRESS_VALUE = "progressValue";
    public static final String KEY_COVER = "cover";
    public static final String KEY_GAME_FILE = "gameFile";
    public static final String KEY_USER = "user";

    /**
     * Passed to each attached file's H call, both in the private setters and again in
     * saveInBackground.
     */
    public static final String FOLDER_NAME = "gamesaves";

    /**
     * Compared with String.length(), so it counts UTF-16 code units: a 1,000-unit summary passes,
     * 1,001 fails.
     */
    private static final int MAX_SUMMARY_LENGTH = 1_000;
    /**
     * Matched by exact string equality against the cover's n() value; only these two entries are
     * checked, by index, in saveInBackground.
     */
    private static final String[] ALLOWED_COVER_TYPES = new String[]{"image/png", "image/jpeg"};

    public GameSave() {
        super(CLASS_NAME);
    }

    /**
     * 查询当前用户下所有游戏存档
     *
     * @return 存档列表
     */
    public static Observable<List<GameSave>> listCurrentUserSaves() {
        // Checked first so that a signed-out caller gets an error signal instead of a query whose
        // user filter is null.
        if (LCUser.getCurrentUser() == null) {
            return Observable.error(new IllegalAccessException());
        }

        return queryCurrentUserSaves().x();
    }

    public static LCQuery<GameSave> getQuery() {
        return new LCQuery<>(CLASS_NAME);
    }

    /**
     * Does no signed-in check of its own, so callers other than listCurrentUserSaves must make
     * sure a current user exists.
     */
    public static LCQuery<GameSave> queryCurrentUserSaves() {
        LCQuery<GameSave> query = getQuery();
        query.Z(KEY_COVER);
        query.Z(KEY_GAME_FILE);
        query.C0(KEY_USER, LCUser.getCurrentUser());
        return query;
    }

    private void setCover(LCFile cover) {
        cover.H(FOLDER_NAME);
        put(KEY_COVER, cover);
    }

    private void setGameFile(LCFile gameFile) {
        gameFile.H(FOLDER_NAME);
        put(KEY_GAME_FILE, gameFile);
    }

    public LCFile getCover() {
        return getLCFile(KEY_COVER);
    }

    public LCFile getGameFile() {
        return getLCFile(KEY_GAME_FILE);
    }

    public Date getModifiedAt() {
        return getDate(KEY_MODIFIED_AT);
    }

    public String getModifiedAtText() {
        return StringUtil.l(getModifiedAt());
    }

    public String getName() {
        return getString(KEY_NAME);
    }

    // 游戏时长
    public double getPlayedTime() {
        return getDouble(KEY_PLAYED_TIME);
    }

    // 玩家自定义进度信息
    public int getProgressValue() {
        return getInt(KEY_PROGRESS_VALUE);
    }

    public String getSummary() {
        return getString(KEY_SUMMARY);
    }

    public void setCoverPath(String coverPath) {
        // Only the last path segment becomes the attachment name: "/data/saves/slot1.dat" gives
        // "slot1.dat".
        File cover = new File(coverPath);
        setCover(new LCFile(cover.getName(), cover));
    }

    public void setGameFilePath(String gameFilePath) {
        File gameFile = new File(gameFilePath);
        setGameFile(new LCFile(gameFile.getName(), gameFile));
    }

    public void setModifiedAt(Date modifiedAt) {
        put(KEY_MODIFIED_AT, modifiedAt);
    }

    public void setName(String name) {
        put(KEY_NAME, name);
    }

    // 游戏时长
    public void setPlayedTime(double playedTime) {
        put(KEY_PLAYED_TIME, playedTime);
    }

    // 玩家自定义进度信息
    public void setProgressValue(int progressValue) {
        put(KEY_PROGRESS_VALUE, progressValue);
    }

    public void setSummary(String summary) {
        put(KEY_SUMMARY, summary);
    }

    @Override
    public Observable<GameSave> saveInBackground() {
        // The first failing check is the one reported, and nothing is put or given an ACL until
        // all checks pass, so a rejected save leaves the object as it was.
        if (StringUtil.h(getName())) {
            return Observable.error(new IllegalArgumentException("Missing Name parameter."));
        }

        if (StringUtil.h(getSummary())) {
            return Observable.error(new IllegalArgumentException("Missing Summary parameter."));
        }

        if (getSummary().length() > MAX_SUMMARY_LENGTH) {
            return Observable.error(new IllegalArgumentException("Summary parameter exceeded limit."));
        }

        if (getGameFile() == null) {
            return Observable.error(new IllegalArgumentException("Missing GameFile parameter."));
        }

        // The cover is optional: a null cover skips this check, while a present one must match one
        // of the two allowed values.
        if (getCover() != null
                && !ALLOWED_COVER_TYPES[0].equals(getCover().n())
                && !ALLOWED_COVER_TYPES[1].equals(getCover().n())) {
            return Observable.error(new IllegalArgumentException("Cover File must be png or jpg."));
        }

        LCUser currentUser = LCUser.getCurrentUser();
        if (currentUser == null) {
            return Observable.error(new IllegalAccessException());
        }

        // The owner and ACL are written on every save call, replacing whatever the record held
        // before.
        put(KEY_USER, currentUser);
        // One ACL instance grants the current user two permissions and is shared by the record,
        // the game file and the cover.
        LCACL acl = new LCACL();
        acl.m(currentUser, true);
        acl.q(currentUser, true);
        this.setACL(acl);

        getGameFile().setACL(acl);
        // The folder is applied again at save time, so files that did not pass through the private
        // setters get it too.
        getGameFile().H(FOLDER_NAME);

        if (getCover() != null) {
            getCover().setACL(acl);
            getCover().H(FOLDER_NAME);
        }

        return (Observable<GameSave>) super.saveInBackground();
    }

}

/*
 * Checks game save uploads, listing and input checks against the stub server, with a game file and
 * a cover written fresh into a temporary folder before each test. Saves are built by one helper
 * with a fixed played time, progress and a modified date at the epoch, and a failure is read as
 * the first error an Observable reports. Users are created and signed in through Cloud, so whoever
 * was created last is the current user.
 */
package com.tapsdk.bootstrap.gamesave;

import static com.tapsdk.Cloud.signIn;
import static com.tapsdk.Cloud.user;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.leancloud.LCFile;
import cn.leancloud.LCQuery;

import com.tapsdk.bootstrap.account.TDSUser;

import io.reactivex.Observable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameSaveTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String gameFile;
    private String cover;

    @Before
    public void makeFiles() throws Exception {
        // TemporaryFolder creates these files anew for each test and deletes them afterwards.
        gameFile = write("slot1.sav", "level 7").getPath();
        cover = write("cover.png", "png").getPath();
    }

    private File write(String name, String content) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    private static GameSave save(String name, String summary, String gameFile, String cover) {
        GameSave save = new GameSave();
        save.setName(name);
        save.setSummary(summary);
        save.setPlayedTime(12.5);
        save.setProgressValue(70);
        save.setModifiedAt(new Date(0));
        // A null path leaves the field unset, which is how tests build saves without a game file
        // or cover.
        if (gameFile != null) {
            save.setGameFilePath(gameFile);
        }
        if (cover != null) {
            save.setCoverPath(cover);
        }
        return save;
    }

    private static Throwable error(Observable<?> observable) {
        // get(0) throws if the Observable has reported no error by the time test() returns its
        // observer.
        return observable.test().errors().get(0);
    }

    @Test
    public void saveUploadsFilesThatOnlyTheUserCanRead() {
        TDSUser owner = user("owner");
        GameSave save = save("Chapter 1", "At the gate", gameFile, cover);
        save.saveInBackground().blockingFirst();
        assertNotNull(save.getObjectId());
        // The uploaded game file is found by its file name, and its stored bytes equal what write
        // put in it.
        LCFile file = new LCQuery<LCFile>("_File").C0("name", "slot1.sav").x().blockingFirst().get(0);
        assertArrayEquals("level 7".getBytes(), (byte[]) file.get("data"));
        assertEquals("gamesaves", file.get("folder"));
        assertEquals("image/png", save.getCover().n());

        // From here the stranger is current, and neither the owner's save nor either uploaded file
        // comes back to them.
        user("stranger");
        assertEquals(0, (int) GameSave.getQuery().C0(GameSave.KEY_USER, owner).p().blockingFirst());
        assertEquals(0, (int) new LCQuery<LCFile>("_File").C0("name", "slot1.sav").p().blockingFirst());
        assertEquals(0, (int) new LCQuery<LCFile>("_File").C0("name", "cover.png").p().blockingFirst());
    }

    @Test
    public void listGivesOnlyTheUsersSavesWithFiles() {
        user("other");
        // Saved while "other" is current and with no cover, so the listing for "me" below must
        // leave it out.
        save("Theirs", "Not mine", gameFile, null).saveInBackground().blockingFirst();
        user("me");
        save("Mine", "At the gate", gameFile, cover).saveInBackground().blockingFirst();

        List<GameSave> saves = GameSave.listCurrentUserSaves().blockingFirst();
        assertEquals(1, saves.size());
        GameSave save = saves.get(0);
        assertEquals("Mine", save.getName());
        assertEquals("At the gate", save.getSummary());
        assertEquals(12.5, save.getPlayedTime(), 0);
        assertEquals(70, save.getProgressValue());
        assertEquals("1970-01-01T00:00:00.000Z", save.getModifiedAtText());
        assertArrayEquals("level 7".getBytes(), (byte[]) save.getGameFile().get("data"));
        assertEquals("cover.png", save.getCover().get("name"));
        assertNotNull(save.getGameFile().getUrl());

        signIn(null);
        // With nobody signed in, listing fails with IllegalAccessException rather than giving an
        // empty list.
        assertTrue(error(GameSave.listCurrentUserSaves()) instanceof IllegalAccessException);
    }

    @Test
    public void saveChecksAnswerInTheirOrder() throws Exception {
        // Signed out throughout, so a save that passes every input check reaches the sign-in check
        // and fails there.
        signIn(null);
        // Name is checked first: the missing summary, missing game file and .gif cover do not
        // change the message.
        assertEquals("Missing Name parameter.", error(save(null, null, null, "x.gif").saveInBackground()).getMessage());
        assertEquals("Missing Summary parameter.", error(save("n", "", null, null).saveInBackground()).getMessage());
        // 1001 characters is one past the limit; the 1000-character summary further down passes
        // this check.
        assertEquals("Summary parameter exceeded limit.",
                error(save("n", "s".repeat(1001), null, null).saveInBackground()).getMessage());
        // The game file is required before the cover type is checked, so the .gif cover is not
        // reported here.
        assertEquals("Missing GameFile parameter.", error(save("n", "s", null, "x.gif").saveInBackground()).getMessage());
        assertEquals("Cover File must be png or jpg.",
                error(save("n", "s", gameFile, write("c.gif", "gif").getPath()).saveInBackground()).getMessage());
        assertTrue(error(save("n", "s".repeat(1000), gameFile, cover).saveInBackground()) instanceof IllegalAccessException);

        user("player");
        // The path names a file that was never written, so the save fails and no object id is
        // assigned.
        GameSave missing = save("n", "s", folder.getRoot() + "/gone.sav", null);
        assertNotNull(error(missing.saveInBackground()));
        assertEquals(null, missing.getObjectId());
    }
}

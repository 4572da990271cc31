/*
 * Drives the file screens against the recorder reached through dvr: the photo list, the
 * locked-video list, playback and deletion. Each test picks a Wi-Fi name with setSsid, or rewrites
 * the card folder with holds, and then opens a screen. It waits on the looper until the list
 * reaches an expected row count and compares the rows as their adapter draws them. It also checks
 * the HTTP requests dvr logged. The file names carry their date in the name, which gives the
 * newest-first order the tests expect.
 */
package com.example.administrator.dazhi_dvr.module.dvr_files.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.administrator.dazhi_dvr.DvrTestBase;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.module.files_manager.FilesManager;
import com.example.administrator.dazhi_dvr.module.load_files.ui.Phone_PhotoPlay;
import com.example.administrator.dazhi_dvr.module.load_files.ui.PlayerActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Util;
import org.videolan.libvlc.VLCApplication;

/** The recorder's photos, its locked videos and their deletion. */
public class FilesTest extends DvrTestBase {

    /**
     * P3 and L6 are the newest entries of their lists, so they come first. P3 does not exist until
     * photosNewestFirstOpenAndStep writes it.
     */
    private static final String P1 = "2026_1201_080000_001.JPG", P2 = "2026_1202_080000_002.JPG",
            P3 = "2026_1203_080000_007.JPG", L5 = "2026_1201_100000_005.MOV", L6 = "2026_1203_100000_006.MOV";

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The list once it holds n rows. */
    private static ListView rows(Activity screen, int id, int n) {
        // The list fills asynchronously from the recorder's reply. Waiting for exactly n rows
        // keeps the later row reads from racing the load.
        ListView list = (ListView) screen.findViewById(id);
        idleUntil(() -> list.getCount() == n, 10000);
        return list;
    }

    /** The text row i shows in view id, as the list's adapter draws it. */
    private static String row(ListView list, int i, int id) {
        // getView with a null convertView inflates a fresh row, so the text is read without the
        // list having been laid out or scrolled.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    private static String names(ListView list, int id) {
        String s = "";
        // Rows are joined with spaces and trim drops the trailing one. An empty list gives "".
        for (int i = 0; i < list.getCount(); i++) s += row(list, i, id) + " ";
        return s.trim();
    }

    private void requested(String request) {
        idleUntil(() -> dvr.requests().contains(request), 10000);
    }

    private static void confirm() {
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.queding);
    }

    /** The phone on that recorder's Wi-Fi, the recorder holding only these files (paths under CARDV/). */
    private void holds(String ssid, String... paths) throws IOException {
        setSsid(ssid);
        // Each test sets this flag itself. Otherwise the value left by an earlier test would pick
        // the wrong command family.
        VLCApplication.isConectMSTAR = ssid.contains("DR-W1"); // as HomeActivity detects it
        for (String dir : new String[]{"MOVIE", "MOVIE/RO", "PHOTO"}) {
            // The three folders are emptied first, so the recorder lists only the given paths.
            for (File f : new File(folder, "CARDV/" + dir).listFiles()) f.delete();
        }
        // Each file is 1024 zero bytes. Only its name and place matter for the listing.
        for (String p : paths) Files.write(new File(folder, "CARDV/" + p).toPath(), new byte[1024]);
    }

    @Test
    public void photosNewestFirstOpenAndStep() throws IOException {
        // A third photo of 3 MiB: a real JPEG padded with zeros.
        File photos = new File(folder, "CARDV/PHOTO");
        // 3 << 20 is 3145728 bytes, 3 MiB. The copy is the real P1 JPEG, zero-padded to that
        // length, so it still decodes, and row 0 shows "3.0MB".
        Files.write(new File(photos, P3).toPath(), Arrays.copyOf(Files.readAllBytes(new File(photos, P1).toPath()), 3 << 20));
        setSsid("DR-W2-TEST");
        FilesManager files = open(FilesManager.class, null);
        ListView list = rows(files, R.id.photo_list, 3);
        assertEquals(P3 + " " + P2 + " " + P1, names(list, R.id.photo_name));
        assertEquals("3.0MB", row(list, 0, R.id.photo_size));
        // The list is already full here, so the 3015 listing request must have gone out.
        assertTrue(dvr.requests().contains("/?custom=1&cmd=3015"));
        requested("/CARDV/PHOTO/" + P2 + "?custom=1&cmd=4001");

        // Position 1 is P2 in the order P3, P2, P1. "Next" steps to the older P1, and pressing it
        // again at the end only toasts lastPhoto. Two "previous" presses reach P3, and a third
        // toasts firstPhoto.
        list.performItemClick(null, 1, 1);
        Phone_PhotoPlay photo = open(Phone_PhotoPlay.class, shadowOf(files).getNextStartedActivity());
        View screen = photo.getWindow().getDecorView();
        TextView name = (TextView) photo.findViewById(R.id.photo_name_show);
        assertEquals(P2, name.getText().toString());
        requested("/CARDV/PHOTO/" + P2);
        clickText(screen, R.string.nextPhoto);
        assertEquals(P1, name.getText().toString());
        requested("/CARDV/PHOTO/" + P1);
        clickText(screen, R.string.nextPhoto);
        waitForToast(R.string.lastPhoto);
        clickText(screen, R.string.previousPhoto);
        clickText(screen, R.string.previousPhoto);
        assertEquals(P3, name.getText().toString());
        clickText(screen, R.string.previousPhoto);
        waitForToast(R.string.firstPhoto);
    }

    @Test
    public void mstarPhotosFrom3030NewestFirst() throws IOException {
        holds("DR-W1-TEST", "PHOTO/FILE261201-080000F.JPG", "PHOTO/FILE261203-080000F.JPG", "PHOTO/FILE261202-080000F.JPG");
        ListView list = rows(open(FilesManager.class, null), R.id.photo_list, 3);
        // holds wrote the names out of order. The expected order comes from the dates 261203 >
        // 261202 > 261201 in the names.
        assertEquals("FILE261203-080000F.JPG FILE261202-080000F.JPG FILE261201-080000F.JPG", names(list, R.id.photo_name));
        assertTrue(dvr.requests().contains("/?custom=1&cmd=3030"));
    }

    @Test
    public void lockedVideosPlayOnline() throws Exception {
        setSsid("DR-W2-TEST");
        FilesManager files = open(FilesManager.class, null);
        clickText(files.getWindow().getDecorView(), R.string.ui_lock_videos);
        LockVideoList locks = open(LockVideoList.class, shadowOf(files).getNextStartedActivity());
        ListView list = rows(locks, R.id.lock_video_list, 2);
        assertEquals(L6 + " " + L5, names(list, R.id.lock_video_name));
        // Row 1 is L5, because L6 is newer and takes row 0.
        assertEquals("2.0MB", row(list, 1, R.id.lock_video_size));
        requested("/CARDV/MOVIE/RO/" + L6 + "?custom=1&cmd=4001");

        list.performItemClick(null, 0, 0);
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                locks.getString(R.string.lookVideoOnLine)));
        confirm();
        PlayerActivity player = open(PlayerActivity.class, shadowOf(locks).getNextStartedActivity());
        LibVLC vlc = Util.getLibVlcInstance();
        // The online MRL is the recorder's HTTP root plus the file's card path.
        assertEquals("http://192.168.1.254/CARDV/MOVIE/RO/" + L6, vlc.getMRL());
        assertEquals(View.GONE, player.findViewById(R.id.player_loading).getVisibility());
        player.onBackPressed();
        assertFalse(vlc.isPlaying());
        assertTrue(player.isFinishing());
    }

    @Test
    public void mstarLockedVideosByAttr() throws IOException {
        // Only the two files under MOVIE/RO are expected as rows. The MOVIE video and the PHOTO
        // file must not show.
        holds("DR-W1-TEST", "MOVIE/RO/FILE261201-100000F.MOV", "MOVIE/RO/FILE261203-100000F.MOV", "MOVIE/FILE261204-100000F.MOV",
                "PHOTO/FILE261205-100000F.JPG");
        ListView list = rows(open(LockVideoList.class, null), R.id.lock_video_list, 2);
        assertEquals("FILE261203-100000F.MOV FILE261201-100000F.MOV", names(list, R.id.lock_video_name));
    }

    @Test
    public void deleteLockedVideoRefusedThenDone() {
        setSsid("DR-W2-TEST");
        // The controller is kept so the list screen can be paused and resumed around the edit
        // screen, as happens on a real return.
        ActivityController<LockVideoList> back = Robolectric.buildActivity(LockVideoList.class).setup();
        LockVideoList locks = back.get();
        ListView list = rows(locks, R.id.lock_video_list, 2);
        clickText(locks.getWindow().getDecorView(), R.string.ui_edit);
        LockVideoEdit edit = open(LockVideoEdit.class, shadowOf(locks).getNextStartedActivity());
        ListView editList = (ListView) edit.findViewById(R.id.lock_video_edit_list);
        File locked = new File(folder, "CARDV/MOVIE/RO/" + L6);

        // The next request fails. The first delete is therefore refused, and the file and both
        // rows stay.
        dvr.failNext();
        editList.getAdapter().getView(0, null, editList).findViewById(R.id.lock_edit_delete).performClick();
        confirm();
        waitForToast(R.string.deleteFail);
        assertTrue(locked.exists());
        assertEquals(2, editList.getCount());

        editList.getAdapter().getView(0, null, editList).findViewById(R.id.lock_edit_delete).performClick();
        confirm();
        waitForToast(R.string.deleteSuccess);
        // The delete path uses backslashes under A:. In the Java literal each "\\" is a single
        // backslash on the wire.
        assertTrue(dvr.requests().contains("/?custom=1&cmd=4003&str=A:\\CARDV\\MOVIE\\RO\\" + L6));
        assertFalse(locked.exists());
        assertEquals(L5, names(editList, R.id.lock_edit_name));
        back.pause();
        edit.onBackPressed();
        back.resume();
        // After resuming, the list screen must show the deletion made on the edit screen.
        assertEquals(L5, names(list, R.id.lock_video_name));
    }

    @Test
    public void lockedVideosOneFileReply() throws IOException {
        holds("DR-W2-TEST", "MOVIE/RO/" + L6);
        ListView list = rows(open(LockVideoList.class, null), R.id.lock_video_list, 1);
        assertEquals(L6, names(list, R.id.lock_video_name));
    }

    @Test
    public void offWifiOrUnreachable() {
        // No Wi-Fi name is set, so the screen toasts isDvrWifi and sends nothing.
        open(FilesManager.class, null);
        waitForToast(R.string.isDvrWifi);
        assertTrue(dvr.requests().isEmpty());

        setSsid("DR-W2-TEST");
        dvr.stop();
        open(FilesManager.class, null);
        waitForToast(R.string.getDataFail);
        // The toast is reset, so the next wait cannot be met by the earlier getDataFail toast.
        ShadowToast.reset();
        open(LockVideoList.class, null);
        waitForToast(R.string.getDataFail);
    }
}

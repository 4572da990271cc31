/*
 * Drives HomeActivity through Robolectric against the recorder server that DvrTestBase starts on a
 * filled folder before each test. The tests read back the server's request log and settings, the
 * preferences, the started intents and the toasts. Each test sets the phone's SSID before
 * launching, since the name decides what the screen detects: a DR-W2 name, another DR-W name or a
 * home network. Request lists are sliced from an index taken just before an action, so only that
 * action's requests are compared. closeHome tears down whichever activity the last launch built.
 */
package com.example.administrator.dazhi_dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.module.files_manager.FilesManager;
import com.example.administrator.dazhi_dvr.module.recording.ui.RecVideoPlayer;
import com.example.administrator.dazhi_dvr.module.setting.RecSetting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.VLCApplication;

/** The home screen against the recorder stand-in. */
public class HomeActivityTest extends DvrTestBase {

    /**
     * Set by launch and replaced by each relaunch; closeHome uses it, so every test launches at
     * least once.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @After
    public void closeHome() {
        controller.pause().stop().destroy();
    }

    /**
     * setup() runs create, start and resume, so the SSID is set first for the screen's first
     * resume to see it.
     */
    private void launch(String ssid) {
        setSsid(ssid);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    /** Launches on a recorder's Wi-Fi and waits for the first state sync. */
    private void launchSynced(String ssid) {
        // The sync toast marks the end of the startup exchange. The reset lets later waitForToast
        // calls match only toasts raised after this point.
        launch(ssid);
        waitForToast(R.string.synchronizationTimeSuccess);
        ShadowToast.reset();
    }

    /**
     * Searches the whole window and skips hidden views, so only a shown button can be pressed.
     */
    private void press(int stringId) {
        clickText(home.getWindow().getDecorView(), stringId);
    }

    private void pressDialogButton(int stringId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        clickText(dialog.getWindow().getDecorView(), stringId);
    }

    /**
     * peek waits without consuming; get then removes the intent, so the next call sees only a
     * later start.
     */
    private Intent waitForStart() {
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 10000);
        return shadowOf(home).getNextStartedActivity();
    }

    private List<String> requestsSince(int from) {
        List<String> all = dvr.requests();
        return new ArrayList<>(all.subList(from, all.size()));
    }

    private boolean audioShownOn() {
        return home.findViewById(R.id.daza_voice_open).getVisibility() == View.VISIBLE
                && home.findViewById(R.id.daza_voice_close).getVisibility() == View.GONE;
    }

    @Test
    public void offTheRecorderWifiTheTipOpensThePickerAndReturningDetectsTheFamily() {
        // Confirming the tip enables Wi-Fi and opens the system network picker. Once the SSID
        // changes, a pause and resume alone make the screen detect a DR-W1 recorder, set
        // isConectMSTAR and start the sync.
        launch("HOME-NET");
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.noDvrWifi)));
        pressDialogButton(R.string.queding);
        assertTrue(VLCApplication.wifiManager.isWifiEnabled());
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(home).getNextStartedActivity().getAction());

        setSsid("DR-W1-CAR");
        controller.pause().resume();
        assertEquals(home.getString(R.string.wifiSuccess), ShadowToast.getTextOfLatestToast());
        assertTrue(VLCApplication.isConectMSTAR);
        waitForToast(R.string.synchronizationTimeSuccess);
    }

    @Test
    public void offTheRecorderWifiOnlyTheFileManagerOpens() {
        launch("HOME-NET");
        pressDialogButton(R.string.quxiao);
        // The toast is reset before each press so each button's own toast is checked.
        for (int button : new int[]{R.string.ui_sound_off, R.string.ui_settings, R.string.ui_photo, R.string.ui_live_view}) {
            ShadowToast.reset();
            press(button);
            assertEquals(home.getString(R.string.isDvrWifi), ShadowToast.getTextOfLatestToast());
        }
        press(R.string.ui_files);
        assertEquals(FilesManager.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dvr.requests().isEmpty());
    }

    @Test
    public void firstResumeSyncsStateDateAndTime() throws Exception {
        // Settings are changed directly on the recorder, so the expected preferences can come only
        // from the sync. For example, 2003 par 3 reads back as "10", VideoSegmentation's fourth
        // value, and 2011 par 0 reads back as "close".
        recorder("cmd=2003&par=3");
        recorder("cmd=2011&par=0");
        recorder("cmd=2002&par=1");
        recorder("cmd=2007&par=1");
        recorder("cmd=8004&par=1");
        int before = dvr.requests().size();
        launchSynced("DR-W2-CAR");
        assertEquals("10", PreferenceUtil.getString("subsection", ""));
        assertEquals("close", PreferenceUtil.getString("gravity", ""));
        assertEquals("720", PreferenceUtil.getString("picture", ""));
        assertEquals("on", PreferenceUtil.getString("audio", ""));
        assertEquals("on", PreferenceUtil.getString("shrinkTime", ""));
        assertEquals("off", PreferenceUtil.getString("voiceTip", ""));
        assertTrue(audioShownOn());
        List<String> requests = requestsSince(before);
        assertEquals("/?custom=1&cmd=3014", requests.get(0));
        // The date is built from the test's clock in yyyy-MM-dd form; 3006 is matched by prefix
        // only.
        assertEquals("/?custom=1&cmd=3005&str=" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()), requests.get(1));
        assertTrue(requests.get(2).startsWith("/?custom=1&cmd=3006&str="));
    }

    @Test
    public void mstarSyncReadsOnlyTheAudioThenDateAndTime() throws Exception {
        recorder("cmd=2007&par=1");
        int before = dvr.requests().size();
        launchSynced("DR-W1-CAR");
        List<String> requests = requestsSince(before);
        // On a DR-W1 network the sync starts with 3031 instead of 3014. The audio preference and
        // buttons still follow the recorder's 2007 value.
        assertEquals("/?custom=1&cmd=3031", requests.get(0));
        assertTrue(requests.get(1).startsWith("/?custom=1&cmd=3005"));
        assertTrue(requests.get(2).startsWith("/?custom=1&cmd=3006"));
        assertEquals("on", PreferenceUtil.getString("audio", ""));
        assertTrue(audioShownOn());
    }

    @Test
    public void syncFailsWhenTheRecorderRefusesOrIsUnreachable() {
        // Three launches: a refused reply on DR-W2, then the stopped server on DR-W2 and on DR-W1.
        // Each earlier activity is destroyed by hand so closeHome only meets the last.
        dvr.failNext();
        launch("DR-W2-CAR");
        waitForToast(R.string.synchronizationTimeFail);
        controller.pause().stop().destroy();

        ShadowToast.reset();
        dvr.stop();
        launch("DR-W2-CAR");
        waitForToast(R.string.synchronizationTimeFail);
        controller.pause().stop().destroy();

        ShadowToast.reset();
        launch("DR-W1-CAR");
        waitForToast(R.string.synchronizationTimeFail);
    }

    @Test
    public void audioButtonSwitchesTheRecorderAndFlipsOnlyOnSuccess() {
        launchSynced("DR-W2-CAR");
        // Pressing the sound_off label turns audio on. The refused press after failNext keeps the
        // recorder, the preference and the buttons on.
        press(R.string.ui_sound_off);
        waitForToast(R.string.vioceOpenSuccess);
        assertEquals(1, dvr.setting(2007));
        assertEquals("on", PreferenceUtil.getString("audio", ""));
        assertTrue(audioShownOn());

        dvr.failNext();
        press(R.string.ui_sound_on);
        waitForToast(R.string.vioceCloseFail);
        assertEquals(1, dvr.setting(2007));
        assertEquals("on", PreferenceUtil.getString("audio", ""));
        assertTrue(audioShownOn());
    }

    @Test
    public void eachEntryStopsRecordingAsNeededThenOpensItsScreen() {
        launchSynced("DR-W2-CAR");
        int before = dvr.requests().size();
        press(R.string.ui_settings);
        assertEquals(RecSetting.class.getName(), waitForStart().getComponent().getClassName());
        // On DR-W2 an entry sends 3024 and then 2001 par 0 before starting its screen, and
        // automatic_rec is stored as 0.
        assertEquals(List.of("/?custom=1&cmd=3024", "/?custom=1&cmd=2001&par=0"), requestsSince(before));
        assertEquals(0, PreferenceUtil.getInt("automatic_rec", 1));
        assertEquals(0, dvr.setting(2001));

        press(R.string.ui_files);
        assertEquals(FilesManager.class.getName(), waitForStart().getComponent().getClassName());

        before = dvr.requests().size();
        press(R.string.ui_photo);
        Intent photo = waitForStart();
        // The photo entry adds 3001 par 0 after the same pair.
        assertEquals(List.of("/?custom=1&cmd=3024", "/?custom=1&cmd=2001&par=0", "/?custom=1&cmd=3001&par=0"),
                requestsSince(before));
        assertEquals(RecVideoPlayer.class.getName(), photo.getComponent().getClassName());
        assertEquals("photo", photo.getStringExtra("recOrPhoto"));

        press(R.string.ui_live_view);
        assertEquals("video", waitForStart().getStringExtra("recOrPhoto"));
    }

    @Test
    public void mstarEntriesSkipTheCardCheckOrTheStopAndARefusedStopKeepsHome() {
        launchSynced("DR-W1-CAR");
        int before = dvr.requests().size();
        press(R.string.ui_settings);
        assertEquals(RecSetting.class.getName(), waitForStart().getComponent().getClassName());
        // On DR-W1, settings skips 3024 and photo sends only 3024. A refused request makes the
        // file manager entry toast inPageFail and start nothing.
        assertEquals(List.of("/?custom=1&cmd=2001&par=0"), requestsSince(before));

        before = dvr.requests().size();
        press(R.string.ui_photo);
        assertEquals("photo", waitForStart().getStringExtra("recOrPhoto"));
        assertEquals(List.of("/?custom=1&cmd=3024"), requestsSince(before));

        dvr.failNext();
        press(R.string.ui_files);
        waitForToast(R.string.inPageFail);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void withoutACardNoScreenOpens() {
        launchSynced("DR-W2-CAR");
        dvr.setNoCard(true);
        press(R.string.ui_live_view);
        waitForToast(R.string.noSDCard);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void backOnHomeAfterAStopOffersToRecordAgain() {
        launchSynced("DR-W2-CAR");
        press(R.string.ui_settings);
        waitForStart();
        // Returning home after a stop offers to record again. Confirming makes the recorder report
        // 1 for 3001 and 2001 and stores automatic_rec 1.
        controller.pause().resume();
        pressDialogButton(R.string.queding);
        waitForToast(R.string.startRecSuccess);
        assertEquals(1, dvr.setting(3001));
        assertEquals(1, dvr.setting(2001));
        assertEquals(1, PreferenceUtil.getInt("automatic_rec", 0));
    }

    @Test
    public void firstBackOnlyWarns() {
        launchSynced("DR-W2-CAR");
        home.onBackPressed();
        assertEquals(home.getString(R.string.zaiantuichu), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
    }

    @Test
    public void mstarUdpWordsBecomeBroadcastsAndFlipTheAudioButtons() throws Exception {
        recorder("cmd=2007&par=1");
        launchSynced("DR-W1-CAR");
        List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        // Registered on the local manager, so only broadcasts sent through LocalBroadcastManager
        // in this process are heard.
        IntentFilter filter = new IntentFilter("MuteOn");
        filter.addAction("LockOn");
        LocalBroadcastManager.getInstance(home).registerReceiver(receiver, filter);

        // Changed directly on the recorder, not through the screen, yet the MuteOn broadcast
        // arrives and the buttons flip to off; dvr.lock() then yields LockOn.
        recorder("cmd=2007&par=0");
        idleUntil(() -> heard.contains("MuteOn") && !audioShownOn(), 10000);
        assertEquals("off", PreferenceUtil.getString("audio", ""));
        dvr.lock();
        idleUntil(() -> heard.contains("LockOn"), 10000);
    }
}

/*
 * Drives RecVideoPlayer, the live view, for each recorder family and checks the commands it sends
 * and the buttons, texts and streams it shows. open sets the Wi-Fi name and the MSTAR flag, then
 * builds the activity with the recOrPhoto extra. recording waits until the start-state record
 * button shows. The @After hook destroys the activity, so no stream, socket or timer outlives a
 * test. count, dvr.setting and the started activity are the main checks; threads finds live
 * threads by the words in their stacks.
 */
package com.example.administrator.dazhi_dvr.module.recording.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.SoundPool;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.administrator.dazhi_dvr.DvrTestBase;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.module.files_manager.FilesManager;
import com.example.administrator.dazhi_dvr.module.setting.RecSetting;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Util;
import org.videolan.libvlc.VLCApplication;

/** The live view, RecVideoPlayer, against the recorder stand-in. M is an MSTAR recorder (DR-W1), N one of the other family. */
public class RecVideoPlayerTest extends DvrTestBase {

    /**
     * controller is null when no player is open. close uses this to stay harmless when a test has
     * already closed the player.
     */
    private ActivityController<RecVideoPlayer> controller;
    private RecVideoPlayer player;

    @After
    public void closePlayer() {
        close();
    }

    /** Opens the player as HomeActivity does, on the recorder of that SSID. */
    private void open(String ssid, String mode) {
        setSsid(ssid);
        VLCApplication.isConectMSTAR = ssid.contains("DR-W1");
        // "video" opens recording mode and "photo" opens photo mode, as HomeActivity passes them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecVideoPlayer.class).putExtra("recOrPhoto", mode);
        controller = Robolectric.buildActivity(RecVideoPlayer.class, intent).setup();
        player = controller.get();
    }

    /** Opens video mode and waits until the record button shows recording. */
    private void recording(String ssid) {
        open(ssid, "video");
        // video_start showing means recording is on. Until then the start sequence may still be in
        // flight.
        idleUntil(() -> shown(R.id.video_start), 10000);
    }

    private void close() {
        // Pausing, stopping and destroying the activity in that order runs its full teardown. The
        // next open starts clean.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    private View view(int id) {
        return player.findViewById(id);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int id) {
        // performClick returns false when no listener is attached. Asserting on it catches a tap
        // on a button with no handler.
        assertTrue(view(id).performClick());
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void back() {
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** How many requests the recorder got that end with that query. */
    private int count(String query) {
        int n = 0;
        // The match is on the suffix, so "cmd=2001&par=1" counts only requests ending with exactly
        // that pair.
        for (String r : dvr.requests()) if (r.endsWith(query)) n++;
        return n;
    }

    private int photos() {
        // This is the photo count on the card folder, used to see whether a capture added a file.
        return new File(folder, "CARDV/PHOTO").list().length;
    }

    /** The screen the player opened, or null. */
    private String started() {
        // getNextStartedActivity consumes the intent, so a second call returns null until another
        // activity starts.
        Intent next = shadowOf(player).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Presses the button of that label in the latest dialog. */
    private void press(int label) {
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
    }

    /** The threads whose stack holds all those words. */
    private static List<Thread> threads(String... words) {
        // A thread matches when the text of its current stack trace contains all the words. Only
        // threads alive at the moment of the call are seen.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> Arrays.stream(words).allMatch(Arrays.toString(t.getStackTrace())::contains))
                .collect(Collectors.toList());
    }

    // N (DR-W2): 3024 -> 2001 par 1 -> 2016, the clocks tick, MJPEG frames are decoded.
    @Test
    public void videoModeRecordsAndShowsMjpeg() {
        recording("DR-W2-TEST");
        // Each command of the start sequence goes out exactly once on open.
        assertEquals(1, count("cmd=3024"));
        assertEquals(1, count("cmd=2001&par=1"));
        assertEquals(1, PreferenceUtil.getInt("automatic_rec", 0));
        idleUntil(() -> shown(R.id.rec_time), 5000);
        assertEquals(1, count("cmd=2016"));
        String second = text(R.id.rec_second);
        // The seconds text must change within 3 s, which shows the recording clock is ticking.
        idleUntil(() -> !text(R.id.rec_second).equals(second), 3000);
        assertTrue(text(R.id.load_data).matches("\\d{4}-\\d\\d-\\d\\d"));
        assertTrue(text(R.id.load_time).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(shown(R.id.http_player));
        assertFalse(shown(R.id.show_rtsp));
        MjpegView mjpeg = (MjpegView) view(R.id.http_player);
        idleUntil(() -> mjpeg.getLastFrame() != null, 10000);
        // A non-null frame with the expected width shows that MJPEG data was decoded, not just
        // that the connection opened.
        assertEquals(32, mjpeg.getLastFrame().getWidth());
        // init and onResume each open a stream; the second replaces and closes the first.
        idleUntil(() -> dvr.mjpegClients() == 1, 3000);
    }

    // M (DR-W1) and another DR-W: recording starts, the RTSP MRL goes to LibVLC.
    @Test
    public void videoModeHandsRtspToLibVlc() throws Exception {
        recording("DR-W1-TEST");
        assertEquals(0, count("cmd=3024"));
        assertEquals(1, count("cmd=2001&par=1"));
        // The same LibVLC instance serves both opens. The MRL read after reopening on DR-W3 shows
        // it was replaced.
        LibVLC vlc = Util.getLibVlcInstance();
        // Playback must already be running once recording shows.
        assertTrue(vlc.isPlaying());
        assertEquals("rtsp://192.168.1.254/liveRTSP/av4/", vlc.getMRL());
        assertTrue(shown(R.id.show_rtsp));
        assertFalse(shown(R.id.video_loading_progress));
        assertFalse(shown(R.id.switch_camera));
        assertFalse(shown(R.id.settingStack) || shown(R.id.fileStack));
        // The first player is closed before the second opens, so only one activity drives LibVLC.
        close();
        recording("DR-W3-TEST");
        assertEquals(1, count("cmd=3024"));
        assertEquals("rtsp://192.168.1.254/XXXX.mov", vlc.getMRL());
        assertTrue(shown(R.id.show_rtsp));
        assertFalse(shown(R.id.http_player));
        assertFalse(shown(R.id.switch_camera));
    }

    // Errors: N without a card does not record; M refused start.
    @Test
    public void videoModeWithoutCardOrRefusedDoesNotRecord() {
        dvr.setNoCard(true);
        open("DR-W2-TEST", "video");
        waitForToast(R.string.noSDCard);
        assertEquals(0, count("cmd=2001&par=1"));
        assertTrue(shown(R.id.video_stop));
        close();
        // The refusal is queued before open, so it hits the 2001 start request of the MSTAR
        // family.
        dvr.failNext();
        open("DR-W1-TEST", "video");
        waitForToast(R.string.startRecFail);
        assertTrue(shown(R.id.video_stop));
        // The stop button stays and the start button never shows, so the screen does not claim to
        // be recording.
        assertFalse(shown(R.id.video_start));
    }

    // The 10-second refresh leaves a playing stream alone and reopens a stopped one.
    @Test
    public void refreshReopensOnlyAStoppedStream() {
        recording("DR-W2-TEST");
        MjpegView mjpeg = (MjpegView) view(R.id.http_player);
        idleUntil(mjpeg::isStreaming, 5000);
        player.timerHandler.handleMessage(Message.obtain(player.timerHandler, 5));
        // The timer message on a playing stream must not restart it.
        assertTrue(mjpeg.isStreaming());
        mjpeg.stopPlayback();
        player.timerHandler.handleMessage(Message.obtain(player.timerHandler, 5));
        idleUntil(mjpeg::isStreaming, 5000);
    }

    // N: stop (3024 -> 2001 par 0) and start again (3024 -> 2001 par 1), with the sounds.
    @Test
    public void recordButtonStopsAndStarts() {
        recording("DR-W2-TEST");
        // The SoundPool sits in a private field named sp. Reflection reaches it so its shadow can
        // report which sounds played.
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(player, "sp"));
        tap(R.id.video_start);
        assertTrue(sounds.wasResourcePlayed(R.raw.end_record));
        idleUntil(() -> shown(R.id.video_stop) && view(R.id.video_stop).isEnabled(), 5000);
        assertEquals(0, dvr.setting(2001));
        // There are two 3024 requests: one from the start sequence and one sent before the stop.
        assertEquals(2, count("cmd=3024"));
        // Stopping by hand also stores automatic_rec as 0.
        assertEquals(0, PreferenceUtil.getInt("automatic_rec", 1));
        assertFalse(shown(R.id.rec_time));
        tap(R.id.video_stop);
        assertTrue(sounds.wasResourcePlayed(R.raw.begin_record));
        idleUntil(() -> shown(R.id.video_start) && view(R.id.video_start).isEnabled(), 5000);
        assertEquals(1, dvr.setting(2001));
        // The restart adds a third 3024 before 2001 par 1.
        assertEquals(3, count("cmd=3024"));
        idleUntil(() -> shown(R.id.rec_time), 3000);
    }

    // M: 2001 directly.
    @Test
    public void recordButtonStopsAndStartsOnMstar() {
        recording("DR-W1-TEST");
        tap(R.id.video_start);
        idleUntil(() -> shown(R.id.video_stop) && view(R.id.video_stop).isEnabled(), 5000);
        assertEquals(0, dvr.setting(2001));
        tap(R.id.video_stop);
        idleUntil(() -> shown(R.id.video_start), 5000);
        assertEquals(1, dvr.setting(2001));
        // The MSTAR family never sends 3024, neither on open nor on either button.
        assertEquals(0, count("cmd=3024"));
    }

    // Errors: no card, recorder gone: recording goes on, the button comes back.
    @Test
    public void recordButtonWithoutCardOrRecorderKeepsRecording() {
        recording("DR-W2-TEST");
        dvr.setNoCard(true);
        tap(R.id.video_start);
        waitForToast(R.string.noSDCard);
        // Recording is still on, since 2001 stays 1 on the recorder.
        assertEquals(1, dvr.setting(2001));
        assertTrue(shown(R.id.video_start) && view(R.id.video_start).isEnabled());
        // The toast is reset, so the next wait needs a fresh noSDCard toast from the unreachable
        // case.
        ShadowToast.reset();
        // With the recorder gone, the stop attempt also ends in noSDCard.
        dvr.stop();
        tap(R.id.video_start);
        waitForToast(R.string.noSDCard);
        assertTrue(shown(R.id.video_start) && view(R.id.video_start).isEnabled());
    }

    // Errors on start: no card (N), refused or unreachable (M): the button and the live view come back.
    @Test
    public void recordButtonStartWithoutCardRefusedOrUnreachableComesBack() {
        recording("DR-W2-TEST");
        MjpegView mjpeg = (MjpegView) view(R.id.http_player);
        tap(R.id.video_start);
        idleUntil(() -> shown(R.id.video_stop) && view(R.id.video_stop).isEnabled(), 5000);
        dvr.setNoCard(true);
        tap(R.id.video_stop);
        waitForToast(R.string.noSDCard);
        // A failed start leaves the stop button enabled for another try, and the live stream must
        // come back.
        assertTrue(view(R.id.video_stop).isEnabled());
        idleUntil(mjpeg::isStreaming, 5000);
        close();
        recording("DR-W1-TEST");
        tap(R.id.video_start);
        idleUntil(() -> shown(R.id.video_stop) && view(R.id.video_stop).isEnabled(), 5000);
        // The refusal hits the MSTAR 2001 start request. The next attempt after dvr.stop fails for
        // lack of a reply.
        dvr.failNext();
        tap(R.id.video_stop);
        waitForToast(R.string.startRecFail);
        assertTrue(shown(R.id.video_stop) && view(R.id.video_stop).isEnabled());
        ShadowToast.reset();
        dvr.stop();
        tap(R.id.video_stop);
        waitForToast(R.string.startRecFail);
        assertTrue(shown(R.id.video_stop) && view(R.id.video_stop).isEnabled());
        // The stored preference stays 0, as the last successful action was the stop.
        assertEquals(0, PreferenceUtil.getInt("automatic_rec", 1));
    }

    // N: video -> photo mode (3024, 2001 par 0, 3001 par 0), capture (1001), back to video after 10 s.
    @Test
    public void photoButtonSwitchesCapturesAndReturnsToVideo() {
        recording("DR-W2-TEST");
        tap(R.id.take_photo);
        // The switch to photo mode is done once 3001 reads 0 and the progress dialog is gone.
        idleUntil(() -> dvr.setting(3001) == 0 && !ShadowDialog.getLatestDialog().isShowing(), 5000);
        assertEquals(0, dvr.setting(2001));
        assertTrue(shown(R.id.video_stop));
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(player, "sp"));
        tap(R.id.take_photo);
        assertTrue(sounds.wasResourcePlayed(R.raw.xiangjishengyin));
        waitForToast(R.string.takePhotoSuccess);
        // The count is one more than the card's two starting photos, so exactly one capture
        // landed.
        assertEquals(3, photos());
        assertTrue(shown(R.id.take_photo));
        // The return to video mode runs on a timer, so the wait allows well over its delay.
        idleUntil(() -> shown(R.id.video_start), 15000);
        assertEquals(1, dvr.setting(3001));
        assertEquals(1, dvr.setting(2001));
    }

    // M captures at once; photo mode opened from Home: a refused capture adds nothing.
    @Test
    public void photoButtonOnMstarAndRefusedCapture() {
        recording("DR-W1-TEST");
        tap(R.id.take_photo);
        waitForToast(R.string.takePhotoSuccess);
        // The MSTAR family captures without first sending 3001 par 0.
        assertEquals(0, count("cmd=3001&par=0"));
        assertEquals(3, photos());
        close();
        open("DR-W2-TEST", "photo");
        // Photo mode opened from home shows neither the record button nor the voice button.
        assertFalse(shown(R.id.video_stop) || shown(R.id.close_voice));
        dvr.failNext();
        tap(R.id.take_photo);
        waitForToast(R.string.takePhotoFail);
        // The refused capture adds no file.
        assertEquals(3, photos());
        assertTrue(shown(R.id.take_photo));
    }

    // setVoice: refused while recording; then 2007 par 1; a refused 2007 par 0 changes nothing.
    @Test
    public void voiceWaitsForStoppedRecording() {
        recording("DR-W2-TEST");
        tap(R.id.close_voice);
        waitForToast(R.string.stopRecTip);
        // While recording, the voice tap only toasts and sends no 2007.
        assertEquals(0, count("cmd=2007&par=1"));
        tap(R.id.video_start);
        idleUntil(() -> shown(R.id.video_stop) && view(R.id.video_stop).isEnabled(), 5000);
        tap(R.id.close_voice);
        waitForToast(R.string.vioceOpenSuccess);
        assertEquals(1, dvr.setting(2007));
        // Once accepted, the audio preference is "on" and the button swaps to open_voice.
        assertEquals("on", PreferenceUtil.getString("audio", "off"));
        assertTrue(shown(R.id.open_voice));
        assertFalse(shown(R.id.close_voice));
        dvr.failNext();
        tap(R.id.open_voice);
        waitForToast(R.string.vioceCloseFail);
        // The refused 2007 par 0 leaves the recorder, the preference and the button as they were.
        assertEquals(1, dvr.setting(2007));
        assertEquals("on", PreferenceUtil.getString("audio", "off"));
        assertTrue(shown(R.id.open_voice));
    }

    // switchCamera on DR-W2: 3028 par 0, 1, ...; a refused switch is retried with the same par.
    @Test
    public void switchCameraCycles() {
        open("DR-W2-TEST", "photo");
        assertTrue(shown(R.id.switch_camera));
        tap(R.id.switch_camera);
        waitForToast(R.string.frontCamera);
        // The first press sends par 0.
        assertEquals(1, count("cmd=3028&par=0"));
        tap(R.id.switch_camera);
        waitForToast(R.string.pipCamera);
        // The second press sends par 1.
        assertEquals(1, dvr.setting(3028));
        // The third press, sending par 2, is refused.
        dvr.failNext();
        tap(R.id.switch_camera);
        waitForToast(R.string.switchVideoModeFail);
        tap(R.id.switch_camera);
        waitForToast(R.string.afterCamera);
        // Two requests with par 2, the refused one and its retry, show the position did not
        // advance on failure.
        assertEquals(2, count("cmd=3028&par=2"));
        assertEquals(2, dvr.setting(3028));
    }

    // setFullScreen: landscape hides the bars, portrait shows them again.
    @Test
    public void fullScreenFlipsOrientationAndBars() {
        open("DR-W2-TEST", "video");
        tap(R.id.fullScreen);
        // Tapping only requests the orientation. The qualifiers and configurationChange below
        // carry out the rotation the device would do.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertFalse(shown(R.id.head) || shown(R.id.foot) || shown(R.id.fullScreen));
        assertTrue(shown(R.id.exit_fullScreen));
        tap(R.id.exit_fullScreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertTrue(shown(R.id.head) && shown(R.id.foot) && shown(R.id.fullScreen));
        assertFalse(shown(R.id.exit_fullScreen));
    }

    // Settings while recording: confirm -> 2001 par 0 -> RecSetting; back: 3001 par 1 -> 3024 -> 2001 par 1.
    @Test
    public void settingsStopRecordingAndReturnRestartsIt() {
        recording("DR-W2-TEST");
        tap(R.id.settingStack);
        press(R.string.queding);
        // The screen opens only after the stop request returns. peek waits without consuming the
        // intent, which started then reads.
        idleUntil(() -> shadowOf(player).peekNextStartedActivity() != null, 5000);
        assertEquals(RecSetting.class.getName(), started());
        assertEquals(0, dvr.setting(2001));
        // This is the lifecycle of coming back from the settings screen, which triggers the
        // restart sequence.
        controller.pause().stop().restart().resume();
        idleUntil(() -> shown(R.id.video_start), 5000);
        assertEquals(1, count("cmd=3001&par=1"));
        // There are two 2001 par 1 requests: one from the first open and one on return.
        assertEquals(2, count("cmd=2001&par=1"));
        assertEquals(1, dvr.setting(2001));
    }

    // Files: cancel keeps recording; no card: toast and stays; confirm -> FilesManager.
    @Test
    public void filesManagerAsksBeforeStoppingRecording() {
        recording("DR-W2-TEST");
        tap(R.id.fileStack);
        press(R.string.quxiao);
        // Cancel only closes the dialog and recording continues.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        dvr.setNoCard(true);
        tap(R.id.fileStack);
        press(R.string.queding);
        waitForToast(R.string.noSDCard);
        // With no card, confirming opens no screen and recording stays on.
        assertNull(started());
        assertEquals(1, dvr.setting(2001));
        dvr.setNoCard(false);
        tap(R.id.fileStack);
        press(R.string.queding);
        idleUntil(() -> shadowOf(player).peekNextStartedActivity() != null, 5000);
        assertEquals(FilesManager.class.getName(), started());
        assertEquals(0, dvr.setting(2001));
    }

    // From photo mode 3001 par 1 first (refused: stays), in video mode and on M at once.
    @Test
    public void backReturnsToVideoModeFirst() throws Exception {
        // The recorder starts with 3001 at 0, as in photo mode, so leaving sends 3001 par 1 first.
        recorder("cmd=3001&par=0");
        open("DR-W2-TEST", "photo");
        dvr.failNext();
        ((ViewGroup) view(R.id.head)).getChildAt(0).performClick();
        waitForToast(R.string.backToHomeFail);
        assertFalse(player.isFinishing());
        back();
        idleUntil(player::isFinishing, 5000);
        // The second attempt succeeds and the recorder's 3001 is 1 again.
        assertEquals(1, dvr.setting(3001));
        close();
        open("DR-W2-TEST", "video");
        back();
        assertTrue(player.isFinishing());
        close();
        open("DR-W1-TEST", "photo");
        back();
        assertTrue(player.isFinishing());
        // The two requests are the refused and the accepted one from DR-W2 photo mode. Video mode
        // and the MSTAR family finish without any.
        assertEquals(2, count("cmd=3001&par=1"));
    }

    // N: the status socket: 14 shows the lock mark, 2 and 1 move the record buttons.
    @Test
    public void statusSocketShowsLockAndRecording() throws Exception {
        recording("DR-W2-TEST");
        assertFalse(shown(R.id.lockRec));
        idleUntil(() -> {
            // The lock is pushed again on every poll, so it also reaches a status socket that
            // connected after the first push.
            dvr.lock();
            return shown(R.id.lockRec);
        }, 5000);
        recorder("cmd=2001&par=0");
        // A 2001 change made on the recorder side reaches the buttons only through the status
        // socket.
        idleUntil(() -> shown(R.id.video_stop) && !shown(R.id.video_start), 5000);
        recorder("cmd=2001&par=1");
        idleUntil(() -> shown(R.id.video_start) && !shown(R.id.video_stop), 5000);
    }

    // The socket thread ends when the recorder goes away.
    @Test
    public void statusSocketThreadEndsWhenRecorderStops() {
        recording("DR-W2-TEST");
        // A thread inside connectUdpSocket blocked in readLine means the socket is connected and
        // waiting for status lines.
        idleUntil(() -> !threads("connectUdpSocket", "readLine").isEmpty(), 5000);
        // The threads are captured before stopping, since finished threads drop out of
        // getAllStackTraces.
        List<Thread> socket = threads("connectUdpSocket");
        dvr.stop();
        idleUntil(() -> socket.stream().noneMatch(Thread::isAlive), 5000);
    }

    // One status socket at a time: let go when the screen pauses, opened again on resume.
    @Test
    public void statusSocketClosesOnPauseAndReopensOnResume() {
        recording("DR-W2-TEST");
        idleUntil(() -> dvr.statusClients() == 1, 5000);
        controller.pause();
        // Pausing must release the status connection, so that only one is open at a time.
        idleUntil(() -> dvr.statusClients() == 0, 5000);
        controller.resume();
        idleUntil(() -> dvr.statusClients() == 1, 5000);
    }
}

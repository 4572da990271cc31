/*
 * Drives RecSetting and the screens it opens: switches, factory reset, card format, the shared
 * choice screen and language. open waits for the version read, so each test's own request is the
 * last one dvr logged. Several checks rely on this, comparing the tail of dvr.requests or its
 * size. Child screens are built from the intent RecSetting started, via next. Preferences go
 * through PreferenceUtil, which the tests both seed and read back.
 */
package com.example.administrator.dazhi_dvr.module.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.example.administrator.dazhi_dvr.DvrTestBase;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.sevenheaven.iosswitch.ShSwitchView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.videolan.libvlc.VLCApplication;

/** The settings screen and the screens it opens, against the recorder stand-in. */
public class RecSettingTest extends DvrTestBase {
    /**
     * The controller is kept so tests can pause, restart and resume the settings screen around a
     * child screen.
     */
    private ActivityController<RecSetting> controller;

    /** Opens settings on that Wi-Fi and waits for the version read (3012), so the next command is the test's. */
    private RecSetting open(String ssid) {
        setSsid(ssid);
        controller = Robolectric.buildActivity(RecSetting.class).setup();
        RecSetting rec = controller.get();
        // The version field shows "--" until the read returns. Once it changes, the startup
        // requests are finished.
        idleUntil(() -> !text(rec, R.id.dvr_version_number).equals("--"), 10000);
        return rec;
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ShSwitchView sw(Activity a, int id) {
        return (ShSwitchView) a.findViewById(id);
    }

    /** Presses the row or button that shows that label (the row carries the onClick). */
    private static void tapRow(Activity a, int labelId) {
        clickText(a.getWindow().getDecorView(), labelId);
    }

    private static void confirm(int buttonId) {
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), buttonId);
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // The started class is checked before building, so a wrong target fails here instead of in
        // a cast later.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Every value differs from the defaults that openingShowsStoredSettingsAndVersions and
     * factoryResetReadsBackTheRecorder expect. A reset must visibly change each one.
     */
    private static void storeNonDefaults() {
        PreferenceUtil.commitString("picture", "720");
        PreferenceUtil.commitString("subsection", "10");
        PreferenceUtil.commitString("gravity", "gao");
        PreferenceUtil.commitString("audio", "on");
        PreferenceUtil.commitString("shrinkTime", "on");
        PreferenceUtil.commitString("voiceTip", "on");
        PreferenceUtil.commitString("automatic", "off");
    }

    // 11
    @Test
    public void openingShowsStoredSettingsAndVersions() {
        // Only audio and subsection are stored. The other switches and labels must show their
        // defaults.
        PreferenceUtil.commitString("audio", "on");
        PreferenceUtil.commitString("subsection", "10");
        RecSetting rec = open("DR-W2-TEST");
        assertTrue(sw(rec, R.id.voice_setting).isOn());
        assertFalse(sw(rec, R.id.shrinkTime_setting).isOn());
        assertFalse(sw(rec, R.id.voiceTip_setting).isOn());
        assertTrue(sw(rec, R.id.automatic_switchover).isOn());
        assertEquals("1920*1080p", text(rec, R.id.picture_show));
        assertEquals(str(R.string.tenMinutes), text(rec, R.id.subsection_show));
        assertEquals(str(R.string.zhonglinmin), text(rec, R.id.gravity_induction_show));
        assertEquals("DVR-STANDIN-1.0", text(rec, R.id.dvr_version_number));
        assertEquals("Ver 1.0", text(rec, R.id.app_version_number));
    }

    @Test
    public void openingWithoutVersion() {
        // The refused version read leaves both version fields at "--".
        dvr.failNext();
        setSsid("DR-W2-TEST");
        RecSetting rec = Robolectric.buildActivity(RecSetting.class).setup().get();
        waitForToast(R.string.nobanben);
        assertEquals("--", text(rec, R.id.dvr_version_number));
        assertEquals("--", text(rec, R.id.app_version_number));
        // Once the recorder is unreachable, opening again toasts lianjieshibai instead.
        dvr.stop();
        Robolectric.buildActivity(RecSetting.class).setup();
        waitForToast(R.string.lianjieshibai);
    }

    // 12
    @Test
    public void switchesStoreWhatTheRecorderTook() {
        RecSetting rec = open("DR-W2-TEST");
        sw(rec, R.id.voice_setting).performClick();
        waitForToast(R.string.vioceOpenSuccess);
        assertEquals("on", PreferenceUtil.getString("audio", ""));
        assertEquals(1, dvr.setting(2007));
        sw(rec, R.id.shrinkTime_setting).performClick();
        waitForToast(R.string.shrinkTimeOpenSuccess);
        assertEquals("on", PreferenceUtil.getString("shrinkTime", ""));
        assertEquals(1, dvr.setting(8004));
        sw(rec, R.id.voiceTip_setting).performClick();
        waitForToast(R.string.voiceTipOpenSuccess);
        assertEquals("on", PreferenceUtil.getString("voiceTip", ""));
        assertEquals(1, dvr.setting(8005));
        // The automatic switch only stores a preference: the request count must not grow.
        int sent = dvr.requests().size();
        sw(rec, R.id.automatic_switchover).performClick();
        assertEquals("off", PreferenceUtil.getString("automatic", ""));
        assertEquals(sent, dvr.requests().size());
    }

    @Test
    public void switchReturnsWhenRefusedOrUnreachable() {
        PreferenceUtil.commitString("voiceTip", "on");
        RecSetting rec = open("DR-W2-TEST");
        // The refused close keeps both the switch and the preference on.
        dvr.failNext();
        sw(rec, R.id.voiceTip_setting).performClick();
        waitForToast(R.string.voiceTipCloseFail);
        assertTrue(sw(rec, R.id.voiceTip_setting).isOn());
        assertEquals("on", PreferenceUtil.getString("voiceTip", ""));
        // With the recorder unreachable, turning voice on fails. The "none" default shows audio
        // was never written.
        dvr.stop();
        sw(rec, R.id.voice_setting).performClick();
        waitForToast(R.string.vioceOpenFail);
        assertFalse(sw(rec, R.id.voice_setting).isOn());
        assertEquals("none", PreferenceUtil.getString("audio", "none"));
    }

    // 13, N: the recorder's reset state is read back (3014)
    @Test
    public void factoryResetReadsBackTheRecorder() {
        storeNonDefaults();
        RecSetting rec = open("DR-W2-TEST");
        // Before the reset the stored "720" shows as 1280*720p.
        assertEquals("1280*720p", text(rec, R.id.picture_show));
        tapRow(rec, R.string.ui_factory_reset);
        confirm(R.string.queding);
        waitForToast(R.string.factoryResetSuccess);
        // 3014 is the last request, so the labels below come from the recorder's state after the
        // reset.
        assertTrue(dvr.requests().get(dvr.requests().size() - 1).endsWith("cmd=3014"));
        assertEquals("1920*1080p", text(rec, R.id.picture_show));
        assertEquals(str(R.string.threeMinutes), text(rec, R.id.subsection_show));
        assertEquals(str(R.string.zhonglinmin), text(rec, R.id.gravity_induction_show));
        assertFalse(sw(rec, R.id.voice_setting).isOn());
        assertFalse(sw(rec, R.id.shrinkTime_setting).isOn());
        assertFalse(sw(rec, R.id.voiceTip_setting).isOn());
        assertTrue(sw(rec, R.id.automatic_switchover).isOn());
        assertEquals("1080", PreferenceUtil.getString("picture", ""));
        assertEquals("3", PreferenceUtil.getString("subsection", ""));
        assertEquals("mid", PreferenceUtil.getString("gravity", ""));
        assertEquals("off", PreferenceUtil.getString("audio", ""));
        assertEquals("off", PreferenceUtil.getString("shrinkTime", ""));
        assertEquals("off", PreferenceUtil.getString("voiceTip", ""));
        assertEquals("on", PreferenceUtil.getString("automatic", ""));
    }

    // 13, MSTAR: local preferences cleared, defaults shown
    @Test
    public void factoryResetMstarClearsPreferences() {
        storeNonDefaults();
        VLCApplication.isConectMSTAR = true; // as Home sets it on a DR-W1 Wi-Fi
        RecSetting rec = open("DR-W1-TEST");
        tapRow(rec, R.string.ui_factory_reset);
        confirm(R.string.queding);
        waitForToast(R.string.factoryResetSuccess);
        assertEquals("1920*1080p", text(rec, R.id.picture_show));
        assertEquals(str(R.string.threeMinutes), text(rec, R.id.subsection_show));
        // The MSTAR path uses middleGravity for the same default, a string other than the one the
        // DR-W2 family uses.
        assertEquals(str(R.string.middleGravity), text(rec, R.id.gravity_induction_show));
        assertFalse(sw(rec, R.id.voice_setting).isOn());
        // On MSTAR the keys are removed, not overwritten, so the reads return their null defaults.
        assertNull(PreferenceUtil.getString("picture", null));
        assertNull(PreferenceUtil.getString("automatic", null));
        assertTrue(dvr.requests().get(dvr.requests().size() - 1).endsWith("cmd=3011"));
    }

    @Test
    public void factoryResetCancelledOrRefused() {
        storeNonDefaults();
        RecSetting rec = open("DR-W2-TEST");
        int sent = dvr.requests().size();
        tapRow(rec, R.string.ui_factory_reset);
        confirm(R.string.quxiao);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        dvr.failNext();
        tapRow(rec, R.string.ui_factory_reset);
        confirm(R.string.queding);
        waitForToast(R.string.factoryResetFail);
        // The cancel sends nothing. The refused reset adds exactly one request and changes no
        // label or preference.
        assertEquals(sent + 1, dvr.requests().size());
        assertEquals("1280*720p", text(rec, R.id.picture_show));
        assertEquals("720", PreferenceUtil.getString("picture", ""));
    }

    // 14
    @Test
    public void formatCardEmptiesIt() {
        RecSetting rec = open("DR-W2-TEST");
        tapRow(rec, R.string.ui_format_sd);
        confirm(R.string.queding);
        waitForToast(R.string.formatSDCardSuccess);
        assertTrue(dvr.requests().get(dvr.requests().size() - 1).endsWith("cmd=3010&par=1"));
        assertEquals(0, new File(folder, "CARDV/PHOTO").list().length);
        assertEquals(0, new File(folder, "CARDV/MOVIE/RO").list().length);
    }

    @Test
    public void formatWithoutCardFails() {
        dvr.setNoCard(true);
        RecSetting rec = open("DR-W2-TEST");
        tapRow(rec, R.string.ui_format_sd);
        confirm(R.string.queding);
        waitForToast(R.string.formatSDCardFail);
        // No card means the last request is 3024, so 3010 is never sent and the photos stay.
        assertTrue(dvr.requests().get(dvr.requests().size() - 1).endsWith("cmd=3024"));
        assertEquals(2, new File(folder, "CARDV/PHOTO").list().length);
    }

    // 15-18 share DvrChoiceSetting: the G-sensor (2011) stands for all four
    @Test
    public void choiceScreenSetsTheRecorderAndTheLabel() {
        RecSetting rec = open("DR-W2-TEST");
        tapRow(rec, R.string.ui_gsensor);
        // Starting the child screen pauses and stops RecSetting, as on a device. The restart later
        // runs its refresh of the label.
        controller.pause().stop();
        GravityInduction choice = next(rec, GravityInduction.class).get();
        ListView list = (ListView) choice.findViewById(R.id.choice_list);
        assertEquals(str(R.string.ui_gsensor), text(choice, R.id.choice_title));
        // The checked row 2 matches the recorder's current 2011 value.
        assertEquals(2, list.getCheckedItemPosition());
        // refused: nothing changes
        dvr.failNext();
        shadowOf(list).performItemClick(0);
        waitForToast(R.string.choiceFail);
        assertEquals(2, list.getCheckedItemPosition());
        assertEquals(2, dvr.setting(2011));
        // The "none" default shows the refused choice stored nothing.
        assertEquals("none", PreferenceUtil.getString("gravity", "none"));
        // accepted
        shadowOf(list).performItemClick(3);
        waitForToast(R.string.choiceSuccess);
        assertEquals(3, list.getCheckedItemPosition());
        assertEquals(3, dvr.setting(2011));
        // Position 3 is stored as "gao", and on return the settings label reads gaolinmin.
        assertEquals("gao", PreferenceUtil.getString("gravity", ""));
        choice.onBackPressed();
        assertTrue(choice.isFinishing());
        controller.restart().resume();
        assertEquals(str(R.string.gaolinmin), text(rec, R.id.gravity_induction_show));
    }

    // 19
    @Test
    public void languageChangesTheScreens() {
        PreferenceUtil.commitString("language", "cn"); // chosen before: the screens open in it
        RecSetting rec = open("DR-W2-TEST");
        assertTrue(shows(rec, "设置"));
        tapRow(rec, R.string.ui_language);
        ActivityController<LanguageSettings> lang = next(rec, LanguageSettings.class);
        // The stored "cn" checks position 0. Position 1 is english and position 2 is german.
        assertEquals(0, list(lang.get()).getCheckedItemPosition());
        choose(lang, 2);
        assertEquals("german", PreferenceUtil.getString("language", ""));
        assertEquals("Sprache", text(lang.get(), R.id.choice_title));
        // A settings screen built after the change opens in German, since the stored language
        // applies to new screens.
        RecSetting again = Robolectric.buildActivity(RecSetting.class).setup().get();
        assertTrue(shows(again, "Einstellungen"));
        assertEquals("Mittlere Empfindlichkeit", text(again, R.id.gravity_induction_show));
        choose(lang, 0);
        assertEquals("cn", PreferenceUtil.getString("language", ""));
        assertEquals("语言", text(lang.get(), R.id.choice_title));
        choose(lang, 1);
        assertEquals("english", PreferenceUtil.getString("language", ""));
        assertEquals("Language", text(lang.get(), R.id.choice_title));
    }

    private static boolean shows(Activity a, String text) {
        return findText(a.getWindow().getDecorView(), text) != null;
    }

    /** Taps a language; the screen rebuilds itself on the looper. */
    private static void choose(ActivityController<LanguageSettings> lang, int position) {
        shadowOf(list(lang.get())).performItemClick(position);
        // Idling once runs the rebuild the language screen posted, so its title has changed before
        // the asserts.
        idleUntil(() -> true, 0);
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.choice_list);
    }
}

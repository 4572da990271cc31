package com.example.administrator.dazhi_dvr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dvr.DvrStandIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.videolan.libvlc.VLCApplication;

/** Shared by the screen tests: a recorder stand-in on a folder of a few files, the phone's SSID, and waiting on the looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class DvrTestBase {

    protected File folder;
    protected DvrStandIn dvr;

    @Before
    public void startRecorder() throws IOException {
        // A fresh temp folder per test, so files from one test never reach the next.
        folder = Files.createTempDirectory("dvr").toFile();
        fillRecorder(folder);
        dvr = new DvrStandIn(folder);
        dvr.start();
    }

    @After
    public void stopRecorder() {
        dvr.stop();
        // The queue is static and outlives the test, so its dispatcher threads are stopped here.
        VLCApplication.queue.stop();
        // Static state survives into the next test; these put back the field initialisers' values.
        VLCApplication.lockVideoList.clear();
        VLCApplication.dvrPhotoList.clear();
        VLCApplication.isConectMSTAR = false;
        VLCApplication.noOneFile = true;
    }

    /** Two photos, two videos and two locked videos, named as the recorder names them. */
    public static void fillRecorder(File folder) throws IOException {
        File movie = new File(folder, "CARDV/MOVIE");
        new File(movie, "RO").mkdirs();
        new File(folder, "CARDV/PHOTO").mkdirs();
        // Small real JPEGs, so the photos decode as images.
        BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "jpg", new File(folder, "CARDV/PHOTO/2026_1201_080000_001.JPG"));
        ImageIO.write(image, "jpg", new File(folder, "CARDV/PHOTO/2026_1202_080000_002.JPG"));
        // Sizes are 3 MiB, 1 KiB, 2 MiB and 1 MiB, and the dates fall on three days, so no two
        // videos share both size and date.
        Files.write(new File(movie, "2026_1201_090000_003.MOV").toPath(), new byte[3 * 1024 * 1024]);
        Files.write(new File(movie, "2026_1202_090000_004.MOV").toPath(), new byte[1024]);
        Files.write(new File(movie, "RO/2026_1201_100000_005.MOV").toPath(), new byte[2 * 1024 * 1024]);
        Files.write(new File(movie, "RO/2026_1203_100000_006.MOV").toPath(), new byte[1024 * 1024]);
    }

    /** The phone joins the Wi-Fi of that name (a recorder's when it holds DR-W). */
    public static void setSsid(String ssid) {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // ShadowWifiInfo.newInstance is used because WifiInfo has no public constructor.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    /** Runs the main looper until the condition holds (Volley replies and timers arrive on real threads). */
    public static void idleUntil(BooleanSupplier done, long timeoutMillis) {
        // Polls every 10 ms. The looper is idled before each check so posted callbacks run first.
        // A 10000 ms timeout allows 1001 checks, and the last one runs before fail.
        for (long waited = 0; ; waited += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (waited >= timeoutMillis) fail("condition not met after " + timeoutMillis + " ms");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Sends a command to the recorder as its own buttons would, e.g. "cmd=2001&par=0"; returns its reply. */
    public static String recorder(String command) throws IOException {
        // No port is given, so this uses port 80, the port the app's URLs name. It bypasses
        // Volley, and dvr logs it like any other request, which is why tests read
        // requests().size() after such calls.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1/?custom=1&" + command).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes());
        }
    }

    /** Clicks the view showing that text the way a finger does: the first clickable view holding it. */
    public static void clickText(View root, int stringId) {
        String text = root.getContext().getString(stringId);
        View view = findText(root, text);
        // fail throws, so a missing view stops here. Otherwise the loop climbs to the nearest
        // clickable ancestor, since the text often sits in a child of the clickable view.
        if (view == null) fail("no view shows " + text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    /** The shown view holding exactly that text, or null. */
    public static View findText(View view, String text) {
        // isShown skips views hidden by themselves or an ancestor, so a GONE button with the same
        // text is passed over. contentEquals accepts any CharSequence, spanned or not.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for a toast of that string and returns its text. */
    public static String waitForToast(int stringId) {
        String text = RuntimeEnvironment.getApplication().getString(stringId);
        // Only the latest toast is checked, so an earlier toast with this text is missed once a
        // later one shows. Callers reset ShadowToast between waits.
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
        return text;
    }
}

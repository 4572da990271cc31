package org.videolan.libvlc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.example.administrator.dazhi_dvr.common.utils.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application: the shared request queue, the Wi-Fi manager and the lists and flags the screens share.
 */
public class VLCApplication extends Application {

    /** The recorder's address: 192.168.1.254 unless the system property dvr.host names another. */
    public static final String DVR_HOST = System.getProperty("dvr.host", "192.168.1.254");

    public static RequestQueue queue;
    public static WifiManager wifiManager;
    /**
     * These live for the whole process, not per screen, so the tests reset them after each run.
     */
    public static boolean isConectMSTAR = false;
    public static boolean noOneFile = true;
    public static List lockVideoList = new ArrayList();
    public static List dvrPhotoList = new ArrayList();
    private static Context context;
    private static List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // queue and wifiManager are null until onCreate runs.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Every Volley URL names 192.168.1.254; the stack sends it to the configured host.
        queue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                // Plain replace over the whole URL string. With dvr.host unset, the default is the
                // same literal, so the URL passes unchanged.
                return originalUrl.replace("192.168.1.254", DVR_HOST);
            }
        }));
    }

    public static Context getContext() {
        return context;
    }

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * 0 when the phone is not on a recorder's Wi-Fi, 2 on a DR-W2 recorder, 1 on another DR-W recorder.
     */
    public static int getWifiSsid() {
        String ssid = DeviceUtil.INSTANCE.getWIFISSID(context);
        // Every SSID containing DR-W2 also contains DR-W, so the family test comes first.
        // "HOME-NET" gives 0, "DR-W1-CAR" gives 1 and "DR-W2-CAR" gives 2.
        if (!ssid.contains("DR-W")) {
            return 0;
        }
        return ssid.contains("DR-W2") ? 2 : 1;
    }

    /**
     * False only on a DR-W2 recorder, the one with a second camera.
     */
    public static boolean getWifiName() {
        return !DeviceUtil.INSTANCE.getWIFISSID(context).contains("DR-W2");
    }
}

package com.example.administrator.dazhi_dvr.common.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Device information.
 */
public enum DeviceUtil {
    /**
     * A single instance through the enum, holding no state.
     */
    INSTANCE;

    /**
     * The SSID of the connected Wi-Fi, or "" when there is none.
     */
    public String getWIFISSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return "";
        }
        // Returned as Android gives it, which wraps a UTF-8 name in double quotes.
        return info.getSSID();
    }
}

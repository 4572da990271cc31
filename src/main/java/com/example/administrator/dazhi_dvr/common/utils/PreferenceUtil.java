/*
 * Static wrappers over the SharedPreferences file "dazhi_dvr", which is fetched through
 * VLCApplication's context on every call. Each write uses commit, which writes to storage
 * synchronously on the calling thread, so the value is stored when the method returns. removeAll
 * clears every key in one edit.
 */
package com.example.administrator.dazhi_dvr.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.videolan.libvlc.VLCApplication;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class PreferenceUtil {

    private static SharedPreferences getPreferences() {
        // MODE_PRIVATE restricts the file to this app.
        return VLCApplication.getContext().getSharedPreferences("dazhi_dvr", Context.MODE_PRIVATE);
    }

    public static void commitString(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void commitInt(String key, int value) {
        getPreferences().edit().putInt(key, value).commit();
    }

    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static void commitBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).commit();
    }

    public static void removeAll() {
        getPreferences().edit().clear().commit();
    }
}

// Stands in for libVLC's Util: the shared player and the SDK check.
package org.videolan.libvlc;

import android.os.Build;

public class Util {
    private static LibVLC instance;

    /**
     * Never throws here; no native library is loaded.
     */
    public static synchronized LibVLC getLibVlcInstance() throws LibVlcException {
        if (instance == null) instance = new LibVLC();
        return instance;
    }

    public static boolean isICSOrLater() {
        return Build.VERSION.SDK_INT >= 14;
    }
}

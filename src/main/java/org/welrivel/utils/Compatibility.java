package org.welrivel.utils;

import android.os.Build;

public class Compatibility {

    /**
     * True when the device runs the given API level or a later one.
     */
    public static boolean isCompatible(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}

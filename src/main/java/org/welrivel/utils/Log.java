/*
 * Static wrappers that hand tag and message to android.util.Log at debug, warning or error level;
 * init writes a single debug line naming the context's package.
 */
package org.welrivel.utils;

import android.content.Context;

/**
 * The SDK's log; hands each line on to android.util.Log.
 */
public class Log {

    public static void init(Context context) {
        android.util.Log.d("Log", "SDK log for " + context.getPackageName());
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        // String.valueOf turns a null message into the text null here, while the other methods
        // pass msg on as given.
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}

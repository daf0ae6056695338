/*
 * Logs library messages to logcat under one tag after joining the varargs with spaces. logAndWrite
 * also forwards the joined line to the external listener when one is set.
 */
package com.dravanex.qnble.utils;

import android.util.Log;

/**
 * Bluetooth library log: log / error print to logcat, logAndWrite also hands the line to the
 * external listener set by the app.
 */
public class QNLogUtils {
    private static final String TAG = "QNBle";
    private static QNExternalLogListener sExternalLogListener;

    public static void setExternalLogListener(QNExternalLogListener listener) {
        sExternalLogListener = listener;
    }

    public static void log(String... msg) {
        Log.d(TAG, join(msg));
    }

    public static void error(String... msg) {
        Log.e(TAG, join(msg));
    }

    public static void logAndWrite(String... msg) {
        String text = join(msg);
        Log.d(TAG, text);
        // The listener is copied to a local before the null check, so a concurrent
        // setExternalLogListener(null) cannot clear it between the check and the call.
        QNExternalLogListener listener = sExternalLogListener;
        if (listener != null) {
            listener.onExternalLog(text);
        }
    }

    private static String join(String... msg) {
        StringBuilder builder = new StringBuilder();
        for (String s : msg) {
            // A space goes only between parts, so ("scan", "start") becomes "scan start"; a null
            // part is appended as "null".
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(s);
        }
        return builder.toString();
    }
}

// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): the analytics cloud
// can't be had here, so each event is written to the log instead of being reported.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String eventId) {
        if (context == null || eventId == null || eventId.isEmpty()) {
            Log.e(TAG, "onEvent: context or event id missing");
            return;
        }
        Log.i(TAG, "onEvent " + eventId + " from " + context.getPackageName());
    }
}

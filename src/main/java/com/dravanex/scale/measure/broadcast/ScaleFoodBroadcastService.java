/*
 * Static entry points that start and stop the advertising-scale scan through the
 * ScaleFoodBroadcastServiceManager singleton. They always pass it the application context, so the
 * singleton never keeps an Activity alive.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.Context;

/**
 * Entry point of the advertising-scale scan, over ScaleFoodBroadcastServiceManager.
 */
public class ScaleFoodBroadcastService {

    public static void startFoodScan(Context context, boolean useDoubleFunction) {
        ScaleFoodBroadcastServiceManager.getInstance(context.getApplicationContext()).startFoodScan(useDoubleFunction);
    }

    public static void stopFoodScan(Context context) {
        ScaleFoodBroadcastServiceManager.getInstance(context.getApplicationContext()).stopFoodScan();
    }
}

/*
 * Checks Wi-Fi state through the application context's WifiManager; a missing service reports
 * false.
 */
package com.yolanda.jsbridgelib.server

import android.content.Context
import android.net.wifi.WifiManager

object NetUtils {

    /**
     * wifi是否打开
     */
    fun isWifiOpen(context: Context): Boolean {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        return wifiManager?.isWifiEnabled == true
    }
}

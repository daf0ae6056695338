/*
 * Checks, in a fixed order, whether Bluetooth scanning can start: Bluetooth enabled, location
 * permission granted, then the location switch on. The first failing check is logged and returned
 * as false with its H5ErrorCodeManager code; when all pass the result is (true, 0).
 */
package com.dravanex.taste.jsbridge

import android.content.Context
import kotlin.Pair

import com.dravanex.jsbridge.error.H5ErrorCodeManager
import com.dravanex.qnble.utils.BleUtils
import com.dravanex.qnble.utils.QNLogUtils

object JsLogicUtils {
    const val TAG = "JsLogicUtils"

    /**
     * Only the first unmet condition is reported, so with Bluetooth off and permission missing the
     * code is ERROR_BLUETOOTH_CLOSE.
     */
    fun checkBleReady(context: Context): Pair<Boolean, Int> {
        if (!BleUtils.isEnable(context)) {
            QNLogUtils.log(TAG, "未开启蓝牙!!!")
            return Pair(
                false,
                H5ErrorCodeManager.getImpl().ERROR_BLUETOOTH_CLOSE
            )
        }
        if (!BleUtils.hasLocationPermission(context)) {
            QNLogUtils.log(TAG, "未授予蓝牙定位权限!!!")
            return Pair(
                false,
                H5ErrorCodeManager.getImpl().ERROR_LOCATION_PERMISSIONS_CLOSE
            )
        }
        if (!BleUtils.isLocationOpen(context)) {
            QNLogUtils.log(TAG, "定位开关未打开!!!")
            return Pair(
                false,
                H5ErrorCodeManager.getImpl().ERROR_POSITION_CLOSE
            )
        }
        return Pair(true, 0)
    }
}

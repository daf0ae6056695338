/*
 * Bridges the HTML page's scale-measurement calls onto Android: extension functions on
 * HtmlActivity either push Bluetooth, location and scale data to JavaScript callbacks held by the
 * activity, or hand connection and scan events to mMeasurePresenter. State reports are serialized
 * with mGson from an H5StateBean, while scale data and device info travel separately. Scanning is
 * started and stopped as a pair: startScanScaleEx registers the presenter's receiver and starts
 * the food-scale broadcast scan, and stopScanScaleEx undoes both and also stops the manager's
 * connection.
 */
package com.dravanex.taste.mvp.activity

import android.Manifest
import android.content.Intent
import android.provider.Settings

import com.google.gson.JsonObject
import com.dravanex.qnble.scanner.ScanResult
import com.dravanex.qnble.utils.BleUtils
import com.dravanex.scale.measure.ble.ScaleFoodietManager
import com.dravanex.scale.measure.broadcast.ScaleFoodBroadcastService
import com.dravanex.taste.jsbridge.bean.H5DeviceInfoBean
import com.dravanex.taste.jsbridge.bean.H5ScaleDataBean
import com.dravanex.taste.jsbridge.bean.H5StateBean
import com.yolanda.health.qingniuplus.base.net.subscribers.DefaultSingleSubscriber
import com.yolanda.kitchen.util.permission.PermissionTools

fun HtmlActivity.onBluetoothStateEx(state: Boolean) {
    try {
        // Location counts as granted only when both fine and coarse permissions are held; holding
        // just one reports 0.
        val isPermission = PermissionTools.isGranted(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                && PermissionTools.isGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        val bean = H5StateBean()
        bean.bluetoothEnable = if (state) 1 else 0
        bean.locationPermission = if (isPermission) 1 else 0
        bean.locationServiceEnable = if (BleUtils.isLocationOpen(this)) 1 else 0

        // Nothing is sent if the page has not registered a status callback; any exception is
        // printed and dropped, so a failed report never reaches the caller.
        mOnBleStatusChangeCallback?.apply(mGson.toJson(bean))
    } catch (e: Exception) {
        e.printStackTrace()
    }

}

fun HtmlActivity.onConnectedEx() {
    mMeasurePresenter.onConnected()
}

fun HtmlActivity.onConnectingEx() {
    mMeasurePresenter.onConnecting()
}

fun HtmlActivity.onDisconnectedEx() {
    mMeasurePresenter.onDisconnected()
}

fun HtmlActivity.onGetDecodeTypeEx(status: String) {
    // Wraps the raw status string as a one-field object, so a status s is delivered as {"status":
    // s}.
    val mJsonObject = JsonObject()
    mJsonObject.addProperty("status", status)
    mGetDeviceStatusOTypeCallback?.apply(mJsonObject)
}

fun HtmlActivity.onReceiverDataEx(data: H5ScaleDataBean, info: H5DeviceInfoBean,
                                  isBleScale: Boolean?) {
    mOnGetScaleDataCallback?.apply(mGson.toJson(data))
    // Device info follows the scale data JSON; the callback and the isBleScale flag are handed to
    // the presenter unchanged.
    mMeasurePresenter.sendDeviceInfoToH5(info, mOnConnectedDeviceDetailCallback, isBleScale)
}

fun HtmlActivity.onScanDeviceEx(scanResult: ScanResult) {
    mMeasurePresenter.onScanDevice(scanResult)
}

fun HtmlActivity.openBluetoothEx() {
    val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
    // NEW_TASK lets the settings screen open as its own task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

fun HtmlActivity.openLocationServiceEx() {
    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

fun HtmlActivity.requestLocationPermissionEx() {

    PermissionTools.requestPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION)
            .subscribe(object : DefaultSingleSubscriber<Boolean>() {
                override fun onComplete() {
                    // On completion the current Bluetooth state is reported again, which re-reads
                    // both location permissions, so the page sees the result of the request.
                    onBluetoothState(BleUtils.isEnable(this@requestLocationPermissionEx))
                }
            })
}

fun HtmlActivity.startScanScaleEx() {
    // The page receives the current state before any scan result.
    onBluetoothState(BleUtils.isEnable(this))
    mMeasurePresenter.registerReceiver()
    ScaleFoodBroadcastService.startFoodScan(this, false)
}

fun HtmlActivity.stopScanScaleEx() {
    mMeasurePresenter.unRegisterReceiver()
    ScaleFoodBroadcastService.stopFoodScan(this)
    // Besides the scan and receiver, the ScaleFoodietManager singleton is told to stop connecting.
    ScaleFoodietManager.getInstance(this).stopConnect()
}

/*
 * Declares three callbacks: request location permission, turn on Bluetooth, and enable location
 * services.
 */
package com.dravanex.taste.jsbridge.listener

interface BluetoothModuleListener {
    // 位置权限
    fun requestLocationPermission()

    // 打开蓝牙
    fun openBluetooth()

    // 打开位置服务
    fun openLocationService()
}

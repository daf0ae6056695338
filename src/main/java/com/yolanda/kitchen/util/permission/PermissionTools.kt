/*
 * Wraps RxPermissions to check and request Android runtime permissions, through plain functions
 * taking an Activity or through Activity extension functions. Each call builds a new RxPermissions
 * for the given activity. rxPermission chains a request with a rationale check and reports the
 * outcome by mutating and emitting the caller's PermissionState.
 */
package com.yolanda.kitchen.util.permission

import android.Manifest
import android.app.Activity
import com.dravanex.qnble.utils.BleUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable

/**
 * 权限申请工具
 */
object PermissionTools {

    /**
     * Set before the request is made, so any later applyAllPermission call returns at once,
     * whatever the first request's outcome.
     */
    private var hasApply = false

    /**
     * 申请所有必要权限
     */
    fun applyAllPermission(activity: Activity) {
        if (hasApply) return
        hasApply = true
        //申请存储和位置权限后开启蓝牙
        requestPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe {
                    // Runs for each emitted Boolean, granted or not; a null adapter skips
                    // enabling.
                    BleUtils.getBluetoothAdapter(activity)?.enable()
                }
    }

    /**
     * 是否已授予权限
     */
    fun isGranted(activity: Activity, permission: String) = RxPermissions(activity).isGranted(permission)

    /**
     * 申请权限
     */
    fun requestPermissions(activity: Activity, vararg permissions: String): Observable<Boolean> =
            RxPermissions(activity).request(*permissions)

    fun Activity.rxGranted(permission: String) = RxPermissions(this).isGranted(permission)

    fun Activity.rxPermission(permission: String): Observable<PermissionState> = rxPermission(PermissionState(permission))

    fun Activity.rxPermissions(vararg permissions: String): Observable<Boolean> = RxPermissions(this).request(*permissions)

    fun Activity.rxPermission(permission: PermissionState): Observable<PermissionState> {
        val permissions = RxPermissions(this)
        return permissions
            .request(permission.name)
            .flatMap {
                permission.isGranted = it
                // On denial, asks RxPermissions whether a rationale should be shown, and that
                // answer becomes needRationale.
                if (!it) permissions.shouldShowRequestPermissionRationale(this,
                        permission.name) else Observable.create<Boolean> { it.onNext(false);it.onComplete() }
            }.flatMap {
                // A grant emits false here, so a granted permission always ends with needRationale
                // false.
                permission.needRationale = it
                // Emits the same PermissionState instance the caller passed in, now mutated, then
                // completes.
                Observable.create<PermissionState> { emitter ->
                    emitter.onNext(permission)
                    emitter.onComplete()
                }
            }
    }
}

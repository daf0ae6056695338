/*
 * Tracks runtime permissions and asks for them, handling one request at a time. requestPermission
 * stores the listener and asks the system. The host Activity must pass its result callback to
 * onRequestPermissionsResult, which records a key per permission in SharedUtils and then answers
 * the listener. getAuthorizeStatus treats the presence of that key as proof that the permission
 * was asked before. SharedUtils.init must run before either method touches preferences.
 */
package com.yolanda.jsbridgelib.util

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtils {

    /**
     * 尚未请求授权
     */
    const val STATUS_NO_DETERMINED = "nonDetermined"
    /**
     * 拒绝授权
     */
    const val STATUS_DENIED = "denied"
    /**
     * 已授权
     */
    const val STATUS_AUTHORIZED = "authorized"

    /**
     * Results that carry any other request code are ignored.
     */
    private const val REQUEST_CODE = 10000
    /**
     * Only the latest request's listener is kept, so a new request replaces one that is still
     * pending.
     */
    private var listener: PermissionListener? = null
    private lateinit var permissions: Array<out String>

    fun getAuthorizeStatus(activity: Activity, authorize: String): String {
        // The key is written only in onRequestPermissionsResult. A permission that was granted
        // without going through that callback still reports nonDetermined.
        if (SharedUtils.contains(authorize)) {

            return if (ContextCompat.checkSelfPermission(activity, authorize) == PackageManager.PERMISSION_GRANTED) {
                STATUS_AUTHORIZED
            } else {
                STATUS_DENIED
            }
        }
        return STATUS_NO_DETERMINED
    }

    /**
     * 是否已获得该权限
     */
    fun isAuthorized(activity: Activity, authorize: String): Boolean {
        // The rationale value is only logged and does not affect the result.
        val shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, authorize)
        LogUtils.d("print",shouldShowRequestPermissionRationale.toString())
        return ContextCompat.checkSelfPermission(activity, authorize) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 权限请求结果
     *
     * @param activity      调用页面
     * @param requestCode   请求码
     * @param permissions   权限
     * @param grantResults  权限结果
     */
    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_CODE) {
            // Stores the rationale flag under the permission name. getAuthorizeStatus reads only
            // whether that key exists.
            for (value in permissions) {
                val shouldShowRequestPermissionRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, value)
                SharedUtils.putBoolean(value, shouldShowRequestPermissionRationale)
            }
            for (value in grantResults) {
                // The first result that is not granted reports false and ends the call, so the
                // listener gets exactly one answer.
                if (value != PackageManager.PERMISSION_GRANTED) {
                    listener?.requestResult(false)
                    return
                }
            }
            // An interrupted request delivers no results, which is not a grant.
            listener?.requestResult(grantResults.isNotEmpty())
        }
    }

    /**
     * 请求权限
     */
    fun requestPermission(activity: Activity, authorize: String, listener: PermissionListener) {
        this.listener = listener
        this.permissions = arrayOf(authorize)
        // A permission that is already granted answers true at once, with no dialog and no
        // SharedUtils key written.
        if (ContextCompat.checkSelfPermission(activity,authorize) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, this.permissions, REQUEST_CODE)
        } else {
            listener.requestResult(true)
        }
    }
}

/*
 * Callback that receives a single granted-or-denied result of a permission request.
 */
package com.yolanda.jsbridgelib.util

/**
 * 权限请求结果
 */
interface PermissionListener {
    fun requestResult(granted: Boolean)
}

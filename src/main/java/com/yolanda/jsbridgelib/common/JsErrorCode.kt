/*
 * Holds the numeric error codes for a missing parameter and an unsupported network state.
 */
package com.yolanda.jsbridgelib.common

object JsErrorCode {

    /**
     * 参数缺失
     */
    const val LACK_PARAM = 1001

    /**
     * 设备网络状态不支持
     */
    const val NO_NETWORK = 1201

}

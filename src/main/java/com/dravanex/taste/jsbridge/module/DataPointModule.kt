/*
 * Bridge module that reports a custom analytics event to Umeng MobclickAgent, using the "key"
 * parameter as the event ID.
 */
package com.dravanex.taste.jsbridge.module

import com.dravanex.jsbridge.error.H5ErrorCodeManager
import com.dravanex.taste.application.BaseApplication
import com.dravanex.taste.log.LogInterceptor
import com.umeng.analytics.MobclickAgent
import com.yolanda.jsbridgelib.base.BaseJsModule
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.jsbridge.module.JBMap
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod

/**
 * 自定义数据埋点
 */
class DataPointModule : BaseJsModule() {

    /**
     * 设置自定义数据埋点
     */
    @JSBridgeMethod
    fun setDataPoint(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        // Before SDK initialization the call only logs and returns, calling neither resolve nor
        // reject.
        if (!BaseApplication.hasInitSDK) {
            LogInterceptor.logAndWirteH5("未进行SDK初始化，不能上报数据埋点!")
            return
        }
        try {
            MobclickAgent.onEvent(BaseApplication.instance, params.getString("key"));
            responseSuccess(resolve)
        } catch (e: Exception) {
            // Any exception is answered through resolve with ERROR_ARGUMENT_ILLEGAL; reject is not
            // used.
            responseError(resolve, H5ErrorCodeManager.getImpl().ERROR_ARGUMENT_ILLEGAL)
        }
    }

}

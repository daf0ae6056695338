/*
 * Bridge module base that answers a call by serializing a map to JSON with Gson and passing the
 * string to the callback's apply. onRelease does nothing.
 */
package com.yolanda.jsbridgelib.base

import com.google.gson.Gson
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.jsbridge.module.JsStaticModule
import java.util.HashMap

open class BaseJsModule : JsStaticModule() {
    override fun onRelease() {
    }

    /**
     * 返回错误内容处理
     */
    override fun responseError(resolve: JBCallback, code: Int) {
        // An error sends only its code, so code 1 becomes {"errorCode":1}.
        val resultMap = HashMap<String, Any>()
        resultMap["errorCode"] = code
        resolve.apply(Gson().toJson(resultMap))
    }

    /**
     * 返回成功内容处理
     */
    open fun responseSuccess(resolve: JBCallback, data: HashMap<String, Any> = HashMap()) {
        resolve.apply(Gson().toJson(data))
    }

}

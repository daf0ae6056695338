/*
 * Base for modules whose methods are indexed by bare name, with an empty release and helpers that
 * answer a callback with data or an error code.
 */
package com.yolanda.jsbridgelib.jsbridge.module

import com.yolanda.jsbridgelib.common.JsErrorCode

/**
 * 静态模块：方法不带模块名前缀，页面直接按方法名调用
 */
abstract class JsStaticModule : JsModule() {

    override fun getModuleName(): String = STATIC_MODULE_NAME

    override fun onRelease() {
    }

    /**
     * 成功回调，data 原样交给页面
     */
    open fun responseOK(callback: JBCallback, vararg data: Any?) {
        callback.apply(*data)
    }

    /**
     * 失败回调，返回错误码
     */
    open fun responseError(callback: JBCallback, code: Int = JsErrorCode.LACK_PARAM) {
        // The code is the only argument the page callback receives.
        callback.apply(code)
    }

    companion object {
        const val STATIC_MODULE_NAME = ""
    }
}

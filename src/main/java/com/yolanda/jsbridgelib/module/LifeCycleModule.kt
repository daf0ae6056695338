/*
 * Relays page resume and pause signals to JS callbacks. registerPageLifecycleEvent appends the JS
 * onResume and onPause functions to two lists. update, called as an Observer with a type string,
 * runs every non-null callback in the matching list. resumeParams, if set beforehand, is passed to
 * the resume callbacks on the next onResume only.
 */
package com.yolanda.jsbridgelib.module

import com.yolanda.jsbridgelib.base.BaseJsModule
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.jsbridge.module.JBMap
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod
import com.yolanda.jsbridgelib.module.observer.Observer

/**
 * 生命周期监听
 */
class LifeCycleModule : BaseJsModule(), Observer {

    private var pauseListeners = ArrayList<JBCallback?>()
    private var resumeListeners = ArrayList<JBCallback?>()
    var resumeParams: String? = null

    @JSBridgeMethod
    fun registerPageLifecycleEvent(params: JBMap, success: JBCallback, error: JBCallback) {
        val onResume = params.getCallback("onResume")
        val onPause = params.getCallback("onPause")

        // Nulls are appended when JS omits a callback, and update skips them. Lists are never
        // cleared here, so registering twice makes each callback run twice.
        resumeListeners.add(onResume)
        pauseListeners.add(onPause)

        responseSuccess(success)
    }

    /**
     * Types other than onResume and onPause are ignored, and data is unused.
     */
    override fun update(type: String, data: Any?) {
        if ("onResume" == type) {
            if (resumeParams != null) {
                for (callback in resumeListeners) {
                    if (callback == null){
                        continue
                    }

                    callback.apply(resumeParams)
                }

                // 清空，参数仅回调一次
                resumeParams = null
            }
            else {
                for (callback in resumeListeners) {
                    if (callback == null){
                        continue
                    }
                    callback.apply()
                }
            }
        }
        else if ("onPause" == type) {
            for (callback in pauseListeners) {
                if (callback == null){
                    continue
                }
                callback.apply()
            }
        }
    }

}

/*
 * Gives the page native actions that fall outside other modules: playing a bundled sound and
 * starting third-party SDKs.
 */
package com.dravanex.taste.jsbridge.module

import android.media.MediaPlayer

import com.dravanex.jsbridge.error.H5ErrorCodeManager
import com.dravanex.taste.application.BaseApplication
import com.yolanda.jsbridgelib.base.BaseJsModule
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.jsbridge.module.JBMap
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod

/**
 * 所有功能合集模块（暂命名）
 */
class OtherModule : BaseJsModule() {

    /**
     * 供给native播放声音
     */
    @JSBridgeMethod
    fun nativeRing(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // With no suffix, "wav" is used, so name "beep" opens asset "beep.wav". A missing
            // asset makes openFd throw, and the call is rejected.
            val name = params.getString("name") ?: ""
            val suffix = params.getString("suffix") ?: "wav"
            val fileName = "$name.$suffix"
            val fileDescrpt = context.assets.openFd(fileName)
            val media = MediaPlayer()
            media.setDataSource(fileDescrpt.fileDescriptor, fileDescrpt.startOffset, fileDescrpt.length)
            // Closing is done after setDataSource has taken the offset and length from the
            // descriptor.
            fileDescrpt.close()
            // Each call builds a new player that releases itself when playback ends, so calls made
            // close together can overlap.
            media.setOnCompletionListener { it.release() }
            media.prepare()
            media.start()
            responseSuccess(resolve)

        } catch (e: Exception) {
            responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }


    /**
     * 初始化第三方SDK
     */
    @JSBridgeMethod
    fun initThirdSDK(params: JBMap, success: JBCallback, error: JBCallback) {
        // Always reports success, since there is no try block around it.
        BaseApplication.initThirdSDK()
        responseSuccess(success)
    }
}

package com.dravanex.taste.jsbridge.listener

import com.dravanex.taste.util.image.H5ImageBean
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback

import io.reactivex.Observable

/**
 * Supplies one-click login data; the phone getter may return null.
 */
interface Html5Listener {
    /**
     * 获取一键登录的token
     */
    fun onGetOneClickLoginToken(resolve: JBCallback, reject: JBCallback)
    /**
     * 获取一键登录的加密手机号
     */
    fun onGetOneClickLoginEncryptedPhone(): Observable<String>?

    /** 第三方授权 */
    fun onGetThirdAuth(thirdType: String, resolve: JBCallback, reject: JBCallback) {}

    /** 页面生命周期回调 */
    fun onRegisterPageLifeCycleEvent(onResumeCallback: JBCallback?, onPauseCallback: JBCallback?, onDestroyCallback: JBCallback?) {}

    /** app前后台回调 */
    fun onRegisterAppLifeCycleEvent(onEnterForegroundCallback: JBCallback?, onEnterBackgroundCallback: JBCallback?) {}

    /** 请求权限 */
    fun requestAuth(resolve: JBCallback, requestType: String) {}

    /** 语音播报 */
    fun voiceInteractionBroadcast(content: String) {}

    fun stopVoiceInteractionBroadcast() {}

    fun changeVoiceInteractionStatus(isOpen: Boolean) {}

    fun onRegisterVoiceInteractionBroadcastListener(onVoiceInteractionBroadcastCallBack: JBCallback?) {}

    fun onRegisterVoiceInteractionContentListener(onVoiceInteractionContentCallback: JBCallback?) {}

    /** 选择图片 */
    fun pickImage(imageType: String, count: Int, method: (List<H5ImageBean>) -> Unit) {}

    /** 上传到七牛 */
    fun uploadQiniuSource(bucket: String, images: ArrayList<String>, method: (List<String>) -> Unit) {}

    /** 上传日志 */
    fun uploadLog(bucket: String, method: (List<String>) -> Unit) {}

    /** 保存图片到相册 */
    fun saveImageToAlbum(filePath: String, callback: JBCallback) {}

    /** 分享 */
    fun onMenuShareThirdMessage(resolve: JBCallback, reject: JBCallback, type: String, title: String, link: String, desc: String, imgUrl: String) {}

    fun onMenuShareThirdPicture(resolve: JBCallback, reject: JBCallback, type: String, imgLocalPath: String) {}

    /** 保持屏幕常亮 */
    fun keepScreenOn() {}
}

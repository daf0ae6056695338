/*
 * Hosts an H5 page in a WebView and acts as the native side of a QNJsbridge, so calls from the
 * page's UI, measure, Bluetooth and system modules land in the overrides below. onCreate runs
 * initData, which sets the status bar, builds the bridge, resolves the page URL and tags it with
 * the local H5 package version. The page registers JBCallback objects (lifecycle lists, a BLE set,
 * voice listeners, third-party auth), and the activity stores them and fires them later from
 * Android lifecycle methods, EventBus messages in onFetchBusMsg and presenter results. nowShowing,
 * set in onResume and cleared in onPause, decides whether reloads, wechat auth and the delayed
 * resume replay are acted on. onDestroy fires the page's destroy callbacks, then releases the
 * presenter, the speech controller and the bridge.
 */
package com.dravanex.taste.mvp.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView

import com.yolanda.jsbridgelib.jsbridge.module.JBArray
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.callback.SelectCallback
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.dravanex.jsbridge.ProgressCallback
import com.dravanex.jsbridge.QNJsbridge
import com.dravanex.jsbridge.error.H5ErrorCodeManager
import com.dravanex.jsbridge.listener.UIModuleListener
import com.dravanex.jsbridge.model.ConfigBean
import com.dravanex.jsbridge.model.MenuBean
import com.dravanex.jsbridge.module.UIModule
import com.dravanex.plus.qnlogutils.QNLogConstant
import com.dravanex.plus.qnlogutils.QNLoggerUtils
import com.dravanex.qnble.bluetooth.BluetoothManager
import com.dravanex.qnble.scanner.ScanResult
import com.dravanex.taste.R
import com.dravanex.taste.api.Api
import com.dravanex.taste.eventbus.BusMsgModel
import com.dravanex.taste.jsbridge.bean.H5DeviceInfoBean
import com.dravanex.taste.jsbridge.bean.H5ScaleDataBean
import com.dravanex.taste.jsbridge.listener.Html5Listener
import com.dravanex.taste.jsbridge.listener.BluetoothModuleListener
import com.dravanex.taste.jsbridge.listener.MeasureModuleListener
import com.dravanex.taste.jsbridge.module.BluetoothModule
import com.dravanex.taste.jsbridge.module.NavigateModule
import com.dravanex.taste.jsbridge.module.StorageModule
import com.dravanex.taste.jsbridge.module.SystemModule
import com.dravanex.taste.log.LogInterceptor
import com.dravanex.taste.mvp.presenter.HtmlPresenterImpl
import com.dravanex.taste.mvp.view.HtmlView
import com.dravanex.taste.server.LocalServerManager
import com.dravanex.taste.speech.controller.SpeechControllerFactory
import com.dravanex.taste.util.FileUploader
import com.dravanex.taste.util.SystemUtil
import com.dravanex.taste.util.UmengShareHelper
import com.dravanex.taste.util.VersionHelper
import com.dravanex.taste.util.WebviewCacheDataUtils
import com.yolanda.jsbridgelib.util.GlideEngine
import com.dravanex.taste.util.image.H5ImageBean
import com.dravanex.taste.util.image.PhotoConvertHelper
import com.tencent.qcloudtts.exception.TtsNotInitializedException
import com.yolanda.health.qingniuplus.server.controller.H5ZipOperator
import com.yolanda.health.qingniuplus.server.utils.ImageBase64Util
import com.yolanda.health.qnbaselibrary.bar.ImmersionBar
import com.yolanda.kitchen.h5.module.MeasureModule
import com.yolanda.kitchen.measure.mvp.presenter.MeasurePresenterImpl
import com.yolanda.kitchen.measure.mvp.view.MeasureView
import com.yolanda.jsbridgelib.util.H5Utils
import com.yolanda.kitchen.util.permission.PermissionTools

import io.reactivex.Observable

import kotlinx.android.synthetic.main.activity_html.*

import org.json.JSONObject

import java.io.File

/**
 * 承载H5页面的WebView容器
 */
class HtmlActivity : EventBusActivity(), ProgressCallback, Html5Listener, UIModuleListener, HtmlView, MeasureView,
    MeasureModuleListener, BluetoothModuleListener {

    /** 记录整个APP生命周期只能更新检查一次 */
    companion object {

        /**
         * Held in the companion, so every HtmlActivity in the process shares it. initData sets it
         * before calling VersionHelper.checkH5NewVersion, so only the first activity to run
         * initData starts the check.
         */
        var hasCheckH5NewVersion: Boolean = false

        /**
         * Intent extra keys; getCallIntent writes them and initData reads them back, so both must
         * use these same constants.
         */
        val EXTRA_H5_URL = "extra_url"
        val EXTRA_H5_TAG = "extra_h5_tag"
        val EXTRA_H5_CONFIG = "extra_h5_config" // 处理 ImmersionBar

        /**
         * With the defaults, the empty url makes initData fall back to Api.h5Url + "/Home.html".
         * The ConfigBean goes in as a Parcelable extra, so a caller that omits it still delivers a
         * default ConfigBean rather than null to initImmersionBar.
         */
        fun getCallIntent(context: Context, url: String = "", tag: String = "Home.html", configBean: ConfigBean = ConfigBean()) =
            Intent(context, HtmlActivity::class.java).putExtra(EXTRA_H5_URL, url)
                .putExtra(EXTRA_H5_TAG, tag).putExtra(EXTRA_H5_CONFIG, configBean)
    }

    /**
     * Stays null until initData runs; onDestroy calls destroy() through ?. so nothing happens if
     * it was never built.
     */
    private var jsBridge: QNJsbridge?=null

    private val presenter: HtmlPresenterImpl by lazy { HtmlPresenterImpl(this) }
    /**
     * Lazily created. Its BLE setup waits until onDoBleOperation first sees getMHasInit() false.
     * onDestroy calls detachView, which creates it there if it was never used.
     */
    val mMeasurePresenter: MeasurePresenterImpl by lazy { MeasurePresenterImpl(this) }

    /**
     * Filled from EXTRA_H5_TAG in initData and used as the log tag when a login code arrives.
     */
    var TAG = ""

    val mGson: Gson by lazy { Gson() }
    /**
     * Used only to delay the ACTION_NEED_BACK_TO_PRE_ACTIVTIY resume replay by 300 ms.
     */
    val mHandler: Handler by lazy { Handler() }

    //蓝牙秤相关的回调
    var mGetDeviceStatusOTypeCallback: JBCallback? = null
    /**
     * These four are set together by onRegisterBleScaleEventListener and cleared together by
     * onUnRegisterBleScaleEventListener. A new registration replaces the previous set instead of
     * adding to it.
     */
    var mOnBleStatusChangeCallback: JBCallback? = null
    var mOnConnectedDeviceDetailCallback: JBCallback? = null
    var mOnGetScaleDataCallback: JBCallback? = null

    //第三方授权的回调
    private var mThirdSuccessCallback: JBCallback? = null
    /**
     * Overwritten on every onGetThirdAuth call, so onWxTokenSuccess and onWxTokenFailure answer
     * only the latest request.
     */
    private var mThirdFailureCallback: JBCallback? = null

    //H5注册的各种生命周期回调
    private var mOnResumeCallback: MutableList<JBCallback?> = mutableListOf()
    /**
     * Each registration appends, and nothing in this class removes entries. Null entries are kept
     * but skipped by ?. when fired, and a callback registered twice fires twice.
     */
    private var mOnPauseCallback: MutableList<JBCallback?> = mutableListOf()
    private var mOnDestroyCallback: MutableList<JBCallback?> = mutableListOf()
    private var mOnEnterForegroundCallback: MutableList<JBCallback?> =
        mutableListOf()
    private var mOnEnterBackgroundCallback: MutableList<JBCallback?> =
        mutableListOf()

    //页面状态标志位
    private var requireKeepScreenOn: Boolean = false
    /**
     * True between onResume and onPause; checked before reloading, before requesting a wechat code
     * and before the delayed resume replay.
     */
    private var nowShowing: Boolean = false

    /** 让H5页面判断语音识别内容是否被包含，包含时回调 */
    private fun checkIsInclude(content: String, callback: (String) -> Unit) {
        // evaluateJavascript must run on the WebView's thread, so the call is posted through the
        // view. The result arrives later in the lambda.
        webView.post {
            // 内容按JS字符串转义后再拼接
            val command = "javascript:handleVoiceInteractionContentInclude(${JSONObject.quote(content)})"
            // The result is the JSON text of the JS return value and must be an object with an
            // integer isInclude. For example, {"isInclude":1} calls callback(content) and
            // {"isInclude":0} does not. A null result skips everything. Text such as "null", or a
            // missing key, throws and is swallowed, so callback is not called.
            webView.evaluateJavascript(command) { state ->
                try {
                    state?.let {
                        LogInterceptor.logAndWirteVoice("handleVoiceInteractionContentInclude返回值 $state")
                        val jsonObject = JSONObject(it)
                        val isInclude = jsonObject.getInt("isInclude") == 1
                        if (isInclude) {
                            callback(content)
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun initData() {

        // Missing extras become empty strings. config can be null, which initImmersionBar treats
        // as the non-immersive default.
        val loadUrl = intent.getStringExtra(EXTRA_H5_URL) ?: ""
        TAG = intent.getStringExtra(EXTRA_H5_TAG) ?: ""
        val config = intent.getParcelableExtra<ConfigBean>(EXTRA_H5_CONFIG)

        // 设置 ImmersionBar
        initImmersionBar(config)

        val settings = webView.settings
        // Mixed-content mode exists only from API 21. COMPATIBILITY_MODE lets an HTTPS page load
        // some HTTP subresources that the default mode blocks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // One bridge per activity. The modules given this receive the activity as their listener,
        // which is why it implements the UI, measure and Bluetooth listener interfaces.
        // BluetoothModule also gets the shared BluetoothManager and this activity's hashCode().
        jsBridge = QNJsbridge(
            webView, this, UIModule(this), NavigateModule(),
            StorageModule(), SystemModule(this),
            MeasureModule(this), BluetoothModule(BluetoothManager.getInstance(this), hashCode(), this)
        )

        var h5Url: String = loadUrl
        // An empty url becomes Api.h5Url + "/Home.html", and a relative name such as "Mine.html"
        // becomes Api.h5Url + "/Mine.html". Anything starting with "http", which covers "https",
        // is kept as given.
        if (TextUtils.isEmpty(h5Url)) {
            h5Url = Api.h5Url + "/Home.html"
        } else if (!h5Url.startsWith("http") && !h5Url.startsWith("https")) {
            h5Url = Api.h5Url + "/" + h5Url
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // H5Utils.getUserAgentString builds on the WebView's current user agent string.
        settings.userAgentString =
            H5Utils.getUserAgentString(settings.userAgentString, this)
        val h5Version = H5ZipOperator.getLocalUpdateH5Version()
        // The local H5 version is appended as a query parameter. For example, "a.html" becomes
        // "a.html?h5Version=V" and "a.html?x=1" becomes "a.html?x=1&h5Version=V", so a new local
        // version yields a different URL.
        h5Url =
            if (h5Url.contains("?")) "$h5Url&h5Version=$h5Version" else "$h5Url?h5Version=$h5Version"
        WebviewCacheDataUtils.verifyStatusCode(h5Url, webView)

        // The test button is hidden here, so its click listener only runs if something shows the
        // button again.
        testBtn.visibility = View.GONE
        testBtn.setOnClickListener(HtmlActivityClickListener(this))
        //首次进入WebView,请求是否有版本更新，只通知一次
        if (!hasCheckH5NewVersion) {
            hasCheckH5NewVersion = true
            VersionHelper.checkH5NewVersion(this)
        }
    }

    /**
     * Builds one ImmersionBar chain and applies it at the end; setImmersionBar reuses it when the
     * page sends a new config. A null config only sets fitsSystemWindows. A non-null config sets
     * it only when isHidden and immersion are both 0.
     */
    private fun initImmersionBar(config: ConfigBean?) {
        val bar = ImmersionBar.with(this)
            .keyboardEnable(false)
            .statusBarDarkFont(true, 0.2f)

        // 设置 沉浸式
        config?.let {

            // 非全屏 && 非沉浸式 --> 非沉浸式
            if (it.isHidden == 0 && it.immersion == 0) {
                bar.fitsSystemWindows(true)
            }

            // 设置 导航栏颜色
            val color = it.navColor
            // A non-empty navColor such as "#FF0000" goes through Color.parseColor, which throws
            // for text it cannot parse. An empty navColor makes the status bar transparent
            // instead.
            if (color.isNotEmpty()) {
                bar.statusBarColorInt(Color.parseColor(color))
            } else {
                bar.transparentStatusBar()
            }
        }?:run {
            bar.fitsSystemWindows(true)   // 默认 非沉浸式
        }

        // None of the settings above take effect until init() is called.
        bar.init()
    }

    /**
     * Opening starts recognition with this activity. Closing releases the recognizer with false,
     * while onDestroy passes true.
     */
    override fun changeVoiceInteractionStatus(isOpen: Boolean) {
        if (isOpen) {
            mSpeechController.startRecognizeVoice(this)
        } else {
            mSpeechController.releaseVoiceRecognizer(false)
        }
    }

    /** 保持屏幕常亮 */
    override fun keepScreenOn() {
        requireKeepScreenOn = true
        // The flag is added to the window here and not cleared anywhere in this class.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Reports the current grant without prompting and emits a single true or false; requestAuth is
     * the path that asks the user.
     */
    override fun onAlbumPermission(): Observable<Boolean> = if (PermissionTools.isGranted(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
    ) Observable.just(true) else Observable.just(false)

    override fun onBackPressed() {
        // After the page calls setPageBackOperate(false), the back key is swallowed entirely. The
        // default is true.
        if (mSupportBack) {
            super.onBackPressed()
        }
    }

    override fun onBluetoothState(state: Boolean) {
        onBluetoothStateEx(state)
    }

    override fun onCameraPermission(): Observable<Boolean> = if (PermissionTools.isGranted(
            this,
            Manifest.permission.CAMERA
        )
    ) Observable.just(true) else Observable.just(false)

    override fun onConnected() {
        onConnectedEx()
    }

    override fun onConnecting() {
        onConnectingEx()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html)
        initData()
    }

    override fun onDestroy() {
        // The page's destroy callbacks fire first, while jsBridge still exists. The bridge is
        // destroyed only after the presenter and speech controller are released, and
        // super.onDestroy runs last. Touching mSpeechController here creates it if it was never
        // used.
        for (od in mOnDestroyCallback) od?.apply()
        mMeasurePresenter.detachView()

        mSpeechController.releaseVoiceRecognizer(true)
        mSpeechController.releaseVoiceSpeaker()
        jsBridge?.destroy()

        super.onDestroy()
    }

    override fun onDisconnected() {
        onDisconnectedEx()
    }

    override fun onDoBleOperation(type: String) {
        // The measure presenter is initialised on the first BLE operation; later calls go straight
        // to doBleOperation.
        if (!mMeasurePresenter.getMHasInit()) {
            mMeasurePresenter.initData(true)
        }
        mMeasurePresenter.doBleOperation(type)
    }

    override fun onFetchBusMsg(event: BusMsgModel<*>) {
        when (event.action) {
            "action_h5_reload" -> {
                // Reload requests are ignored while the page is not showing.
                if (nowShowing) {
                    //H5页面刷新请求
                    var url = webView.url
                    val h5Version = H5ZipOperator.getLocalUpdateH5Version()
                    //移除h5Url上的h5Version参数
                    val h5Version_idx = url.indexOf("h5Version=")
                    if (h5Version_idx != -1) {
                        url = url.substring(
                            0, h5Version_idx
                        )
                        url =
                            if (url.contains("?")) "$url&h5Version=$h5Version" else "$url?h5Version=$h5Version"
                    }
                    WebviewCacheDataUtils.verifyStatusCode(url, webView)
                }
            }
            "ACTION_APP_ENTER_BACKGROUND" -> for (oes in mOnEnterBackgroundCallback) oes?.apply()

            "ACTION_APP_ENTER_FOREGROUND" -> for (oes in mOnEnterForegroundCallback) oes?.apply()

            "action_wx_login_code" -> event.t.let {
                // The login code must arrive as a String and is handed to presenter.wxLogin. The
                // stored third-auth callbacks are answered in onWxTokenSuccess or
                // onWxTokenFailure. Any other type is logged under the BLE tag and dropped.
                if (it is String) {
                    QNLoggerUtils.d(TAG, it)
                    presenter.wxLogin(it)
                } else {
                    QNLoggerUtils.recordLog(QNLogConstant.TAG_BLE, "微信登录code类型转化出错")
                }
            }

            "ACTION_TTS_SPEAK_STATE" -> {
                // Forwarded only when the page has registered a broadcast listener; the state
                // string is wrapped as {"status": value}.
                mVoiceInteractionBroadcastCallBack?.let {
                    event.t?.let {
                        if (it is String) {
                            LogInterceptor.logAndWirteVoice("语音播报状态: $it")
                            val jsonObject = JsonObject().apply {
                                addProperty("status", it)
                            }
                            mVoiceInteractionBroadcastCallBack?.apply(jsonObject)
                        }
                    }
                }
            }

            "ACTION_VOIVE_RECOGNIZE_CONTENT" -> {
                // Recognised text reaches the page only if a content listener is registered and
                // the page's own include check returns isInclude 1. It is then sent as {"content":
                // text}.
                mVoiceInteractionContentCallback?.let {
                    checkIsInclude(event.t as String) {
                        LogInterceptor.logAndWirteVoice("语音识别内容: ${event.t}")
                        val jsonObject = JsonObject().apply {
                            addProperty("content", it)
                        }
                        mVoiceInteractionContentCallback?.apply(jsonObject)
                    }
                }
            }

            "ACTION_NEED_BACK_TO_PRE_ACTIVTIY" -> {
                // After 300 ms, and only if the page is still showing, every resume callback fires
                // again. This time it gets event.t as a JSONObject, unlike the call without
                // arguments in onResume.
                mHandler.postDelayed({
                    if (nowShowing) for (or in mOnResumeCallback) {
                        or?.apply(event.t as JSONObject)
                    }
                }, 300)
            }
        }
    }

    override fun onGetDecodeType(status: String) {
        onGetDecodeTypeEx(status)
    }

    override fun onGetOneClickLoginEncryptedPhone(): Observable<String>? = null

    override fun onGetOneClickLoginToken(resolve: JBCallback, reject: JBCallback) {

    }

    override fun onGetThirdAuth(thirdType: String, resolve: JBCallback, reject: JBCallback) {

        //第三方授权的回调
        mThirdSuccessCallback = resolve
        mThirdFailureCallback = reject

        // The "wechat" type only requests a code while the page is showing and answers later. The
        // "...Exist" types answer at once with {"isExist": 1 or 0}, depending on whether the named
        // package is installed.
        when (thirdType) {
            "wechat" -> {
                // When the page is hidden, no code is requested and neither callback is answered.
                nowShowing.takeIf { it }?.run {
                    presenter.getWXCode()
                }
            }
            "wechatExist" -> {
                val isExist = if (SystemUtil.checkIfAppExist(this, "com.tencent.mm")) 1 else 0
                val jsonObject = JsonObject().apply {
                    addProperty("isExist", isExist)
                }
                mThirdSuccessCallback?.apply(jsonObject)
            }
            "qq" -> {
            }
            "qqExist" -> {
                val isExist = if (SystemUtil.checkIfAppExist(this, "com.tencent.mobileqq")) 1 else 0
                val jsonObject = JsonObject().apply {
                    addProperty("isExist", isExist)
                }
                mThirdSuccessCallback?.apply(jsonObject)
            }

            "weiboExist" -> {
                val isExist = if (SystemUtil.checkIfAppExist(this, "com.sina.weibo")) 1 else 0
                val jsonObject = JsonObject().apply {
                    addProperty("isExist", isExist)
                }
                mThirdSuccessCallback?.apply(jsonObject)
            }
        }
    }

    override fun onHideLoading() {
    }

    /**
     * True only if both fine and coarse location are already granted.
     */
    override fun onLocationPermission(): Observable<Boolean> = if (PermissionTools.isGranted(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) && PermissionTools.isGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)
    ) Observable.just(true) else Observable.just(false)

    override fun onMenuShareThirdMessage(
        resolve: JBCallback, reject: JBCallback,
        type: String, title: String, link: String, desc: String, imgUrl: String
    ) {
        // resolve gets {"error_code": 0} as soon as shareThirdMessage returns without throwing.
        // Any exception rejects with ERROR_ARGUMENT_ILLEGAL, whatever its cause.
        try {
            // 调用友盟分享功能
            UmengShareHelper.shareThirdMessage(this@HtmlActivity, type, title, link, desc, imgUrl)
            // 在成功回调中返回成功状态
            JsonObject().apply {
                addProperty("error_code", 0)
                resolve.apply(this)
            }
        } catch (e: Exception) {
            JsonObject().apply {
                addProperty("error_code", H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
                reject.apply(this)
            }
        }
    }

    override fun onMenuShareThirdPicture(
        resolve: JBCallback,
        reject: JBCallback,
        type: String,
        imgLocalPath: String
    ) {
        // Same contract as onMenuShareThirdMessage, but shares a local image path.
        try {
            // 调用友盟分享功能,分享图片
            UmengShareHelper.shareThirdPicture(this@HtmlActivity, type, imgLocalPath)
            // 在成功回调中返回成功状态
            JsonObject().apply {
                addProperty("error_code", 0)
                resolve.apply(this)
            }
        } catch (e: Exception) {
            JsonObject().apply {
                addProperty("error_code", H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
                reject.apply(this)
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    override fun onPageFinished() {
    }

    override fun onPause() {
        // nowShowing drops before super.onPause. The page's pause callbacks fire after it.
        nowShowing = false

        super.onPause()

        for (op in mOnPauseCallback) op?.apply()
    }

    override fun onPickImage(
        uiModule: UIModule?,
        bucket: String?,
        resolve: JBCallback?,
        reject: JBCallback?
    ) {
    }

    override fun onPreviewImage(image_list: JBArray?, index: Int) {
    }

    override fun onProgress(progress: Int) {
    }

    override fun onReceivedError(view: WebView?) {
        LocalServerManager.checkServerState()
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
    }

    override fun onReceiverData(
        data: H5ScaleDataBean,
        info: H5DeviceInfoBean,
        isBleScale: Boolean?
    ) {
        onReceiverDataEx(data, info, isBleScale)
    }

    override fun onRecordPermission(): Observable<Boolean> = if (PermissionTools.isGranted(
            this,
            Manifest.permission.RECORD_AUDIO
        )
    ) Observable.just(true) else Observable.just(false)

    override fun onRegisterAppLifeCycleEvent(
        onEnterForegroundCallback: JBCallback?,
        onEnterBackgroundCallback: JBCallback?
    ) {
        mOnEnterForegroundCallback.add(onEnterForegroundCallback)
        mOnEnterBackgroundCallback.add(onEnterBackgroundCallback)
    }

    override fun onRegisterBleScaleEventListener(
        onBleStatusChangeCallback: JBCallback, onGetScaleDataCallback: JBCallback,
        onGetDeviceStatusTypeCallback: JBCallback,
        onConnectedDeviceDetailCallback: JBCallback
    ) {
        mOnBleStatusChangeCallback = onBleStatusChangeCallback
        mOnGetScaleDataCallback = onGetScaleDataCallback
        mGetDeviceStatusOTypeCallback = onGetDeviceStatusTypeCallback
        mOnConnectedDeviceDetailCallback = onConnectedDeviceDetailCallback
    }

    override fun onRegisterPageLifeCycleEvent(
        onResumeCallback: JBCallback?,
        onPauseCallback: JBCallback?, onDestroyCallback: JBCallback?
    ) {
        mOnResumeCallback.add(onResumeCallback)
        mOnPauseCallback.add(onPauseCallback)
        mOnDestroyCallback.add(onDestroyCallback)
    }

    /**
     * These are single slots: a new registration replaces the old one, and null clears it.
     * Clearing stops the TTS-state and recognised-content forwarding in onFetchBusMsg.
     */
    private var mVoiceInteractionBroadcastCallBack: JBCallback? = null

    private var mVoiceInteractionContentCallback: JBCallback? = null

    override fun onRegisterVoiceInteractionBroadcastListener(onVoiceInteractionBroadcastCallBack: JBCallback?) {
        mVoiceInteractionBroadcastCallBack = onVoiceInteractionBroadcastCallBack
    }

    override fun onRegisterVoiceInteractionContentListener(onVoiceInteractionContentCallback: JBCallback?) {
        mVoiceInteractionContentCallback = onVoiceInteractionContentCallback
    }

    override fun onResume() {
        // nowShowing is set before super.onResume and before the resume callbacks fire with no
        // arguments.
        nowShowing = true
        super.onResume()
        for (or in mOnResumeCallback) or?.apply()
    }

    override fun onScanDevice(scanResult: ScanResult) {
        onScanDeviceEx(scanResult)
    }

    override fun onShowLoading() {
    }

    override fun onStartLoad() {
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onTitle(title: String?) {
    }

    override fun onUnRegisterBleScaleEventListener() {
        mOnBleStatusChangeCallback = null
        mOnGetScaleDataCallback = null
        mGetDeviceStatusOTypeCallback = null
        mOnConnectedDeviceDetailCallback = null
    }

    override fun onWriteDecodeToScale(type: String, data: String) {
        mMeasurePresenter.onWriteDecodeToScale(type, data)
    }

    override fun onWxTokenFailure() {
        // Answers whichever third-auth request was stored last; nothing happens if none was
        // stored.
        mThirdFailureCallback?.let { it.apply() }
    }

    override fun onWxTokenSuccess(wxToken: JsonObject) {
        mThirdSuccessCallback?.let { it.apply(wxToken) }
    }

    override fun openBluetooth() {
        openBluetoothEx()
    }

    override fun openLocationService() {
        openLocationServiceEx()
    }

    /**
     * Only "album", which allows picking up to count images, and "camera" open a picker. Any other
     * imageType opens nothing, and method is never invoked. The camera's FileProvider authority
     * must match a provider declared for the app.
     */
    override fun pickImage(imageType: String, count: Int, method: (List<H5ImageBean>) -> Unit) {
        when (imageType) {
            "album" -> EasyPhotos.createAlbum(this, false, false, GlideEngine.getInstance())
                .setCount(count)
                .start(ImagePickCallBack(method))

            "camera" -> EasyPhotos.createCamera(this, true)
                .setFileProviderAuthority("com.dravanex.taste.fileprovider")
                .start(ImagePickCallBack(method))
        }
    }

    /** 自定义 Image 选择器回调 */
    private class ImagePickCallBack(val method: (List<H5ImageBean>) -> Unit) : SelectCallback() {

        override fun onCancel() {
            // Cancelling and an empty result both deliver an empty list, so the page still gets an
            // answer.
            method.invoke(listOf())
        }

        override fun onResult(photos: ArrayList<Photo>?, isOriginal: Boolean) {

            if (photos.isNullOrEmpty()) {
                method.invoke(listOf())
            } else {
                // PhotoConvertHelper.doConvert runs on a newly started thread rather than the main
                // thread, and it receives method to deliver the converted list.
                Thread { PhotoConvertHelper.doConvert(photos, method) }.start()
            }
        }
    }

    /**
     * Prompts for permissions and resolves {"status": 1} when they are granted, 0 otherwise.
     * "album" asks for read and write storage together. An unknown requestType resolves 0 at once
     * without prompting.
     */
    override fun requestAuth(resolve: JBCallback, requestType: String) {
        val jsonObject =
            JsonObject()
        when (requestType) {
            "camera" ->
                PermissionTools.requestPermissions(this, Manifest.permission.CAMERA)
                    .subscribe { p ->
                        jsonObject.addProperty("status", if (p) 1 else 0)
                        resolve.apply(jsonObject)
                    }

            "album" ->
                PermissionTools.requestPermissions(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                    .subscribe { p ->
                        jsonObject.addProperty("status", if (p) 1 else 0)
                        resolve.apply(jsonObject)
                    }

            "speechRecognition" ->
                PermissionTools.requestPermissions(this, Manifest.permission.RECORD_AUDIO)
                    .subscribe { p ->
                        jsonObject.addProperty("status", if (p) 1 else 0)
                        resolve.apply(jsonObject)
                    }

            else -> {
                jsonObject.addProperty("status", 0)
                resolve.apply(jsonObject)
            }
        }
    }

    override fun requestLocationPermission() {
        requestLocationPermissionEx()
    }

    override fun resolveIcon(icon: String?): Int = 0

    override fun saveImageToAlbum(filePath: String, resolve: JBCallback) {
        // Work starts only when getPersistImageDir emits. The file is inserted into MediaStore
        // with its file name as title and then announced with a media-scan broadcast. Any
        // exception resolves {"status": 0}; otherwise the result is {"status": 1}.
        ImageBase64Util.getPersistImageDir(this).subscribe {
            try {
                val f = File(filePath)
                MediaStore.Images.Media.insertImage(
                    contentResolver,
                    f.absolutePath,
                    f.name,
                    null
                )
                this.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                    data = Uri.fromFile(f)
                })
                JsonObject().apply {
                    addProperty("status", 1)
                    resolve.apply(this)
                }
            } catch (e: Exception) {
                JsonObject().apply {
                    addProperty("status", 0)
                    resolve.apply(this)
                }
            }
        }
    }

    override fun setImmersionBar(configBean: ConfigBean?) {
        initImmersionBar(configBean)
    }

    override fun setLeftMenu(menuObj: MenuBean?) {
    }

    override fun setNavigationBarImmersion(transparent: Int) {
    }

    override fun setNavigationTitle(title: String?, color: String?) {
    }

    override fun setPageBackOperate(supportBack: Boolean?) {
        // A null from the page restores the default, which allows back.
        mSupportBack = supportBack ?: true
    }

    override fun setRightMenu(menuObj: MenuBean?) {
    }

    override fun setStatusBarDarkFont(isDark: Boolean) {
    }

    override fun setTabStatus(status: Int) {
    }

    override fun startScanScale() {
        startScanScaleEx()
    }

    override fun stopScanScale() {
        stopScanScaleEx()
    }

    override fun stopVoiceInteractionBroadcast() {
        mSpeechController.releaseVoiceSpeaker()
    }

    override fun uploadLog(bucket: String, method: (List<String>) -> Unit) {
        // On success the list holds the one emitted upload result; on any error it is empty.
        QNLoggerUtils.uploadLogFile(nameSpace = bucket).subscribe({
            method.invoke(listOf(it))
        }, {
            method.invoke(listOf())
        })
    }

    override fun uploadQiniuSource(
        bucket: String,
        images: ArrayList<String>,
        method: (List<String>) -> Unit
    ) {
        // Collects (input index, uploaded URL) pairs as uploads succeed so results can be put back
        // in input order. For example, images [a, b, c] finishing in the order c, a, b give
        // [(2,uc),(0,ua),(1,ub)], which sorts to [ua, ub, uc].
        val list = arrayListOf<Pair<Int, String>>()// 用于排序
        // The first failure delivers an empty list once, and later failures are silent. After a
        // failure the list can no longer reach images.size, so no success list follows.
        var failed = false
        // An empty images list starts no upload, so method is never invoked.
        images.forEach { urlString ->
            FileUploader.uploadFile(bucket, urlString, { url ->
                list.add(Pair(images.indexOf(urlString), url))
                if (list.size == images.size) {
                    if (list.size > 1) {
                        list.sortBy { it.first }
                    }
                    method.invoke(list.map { it.second })
                }
            }, {
                // 上传失败
                if (!failed) method(emptyList())
                failed = true
            })
        }
    }

    /**
     * The declared TtsNotInitializedException is visible to Java callers. The content is logged
     * before the speech controller reads it aloud.
     */
    @Throws(TtsNotInitializedException::class)
    override fun voiceInteractionBroadcast(content: String) {

        LogInterceptor.logAndWirteVoice("语音播报内容: $content")

        mSpeechController.read(this, content)
    }

    override fun getCtx(): Context = this

    /**
     * Read by onBackPressed and written by setPageBackOperate.
     */
    private var mSupportBack = true

    /**
     * Created from this activity on first use, either by a voice call or by onDestroy.
     */
    private val mSpeechController by lazy { SpeechControllerFactory.getSpeechController(this) }
}

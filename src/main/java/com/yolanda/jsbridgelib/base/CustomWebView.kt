/*
 * Sets up a WebView for JavaScript pages and connects it to a QNJsbridge that carries a fixed set
 * of built-in modules plus any extension modules. Every constructor calls init. init registers the
 * view with WebViewManger, applies the web settings, builds the modules and registers the event
 * receiver. destroy undoes these steps before the WebView itself is released. Host pause and
 * resume calls are sent through CustomEvent to the registered observers. Navigation requests are
 * handed on to an optional listener. The companion fields must be set before a view is
 * constructed, because they are read during construction.
 */
package com.yolanda.jsbridgelib.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.webkit.WebSettings
import android.webkit.WebView
import com.yolanda.jsbridgelib.bean.EventMessage
import com.yolanda.jsbridgelib.bean.NavigateBean
import com.yolanda.jsbridgelib.jsbridge.QNJsbridge
import com.yolanda.jsbridgelib.module.EventModule
import com.yolanda.jsbridgelib.module.LifeCycleModule
import com.yolanda.jsbridgelib.module.LogModule
import com.yolanda.jsbridgelib.module.NavigateModule
import com.yolanda.jsbridgelib.module.NetModule
import com.yolanda.jsbridgelib.module.PhotoModule
import com.yolanda.jsbridgelib.module.SystemModule
import com.yolanda.jsbridgelib.module.listener.NavigateListener
import com.yolanda.jsbridgelib.module.observer.CustomEvent
import com.yolanda.jsbridgelib.util.H5Utils
import com.yolanda.jsbridgelib.util.LogUtils
import com.yolanda.jsbridgelib.util.WebViewManger

class CustomWebView : WebView, NavigateListener {
    /**
     * This is lateinit, so reading it before loadUrl(bean) has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var navigateBean: NavigateBean
    //自定义的call容器
    private val customEvent by lazy { CustomEvent() }
    //广播观察者
    private val eventModule by lazy { EventModule() }
    //页面声明周期观察者
    val lifeCycleModule by lazy { LifeCycleModule() }
    //视频拍摄照片观察者
    private val photoModule by lazy { PhotoModule() }
    private val exModule by lazy { }
    //jsbridge实例
    var jsBridge: QNJsbridge? = null
    /**
     * When this is null, navigateTo and navigateAndClear do nothing.
     */
    private var navigateListener: NavigateListener? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    companion object {
        /**
         * loadJs creates each class through its public no-argument constructor by reflection. A
         * class without one makes view construction throw. Changes made here reach only views
         * built afterwards.
         */
        var exModuleClasses: Array<Class<out BaseJsModule>>? = null
        /**
         * On each construction this is copied into NavigateModule's static field, so views share
         * whatever value was current when the most recent one was built.
         */
        var cameraClazz: Class<Activity>? = null
        var qrcodeClazz: Class<Activity>? = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun init() {
        //以后需要在对象释放的时候移除
        WebViewManger.addWebView(this)
        settings.apply {
            javaScriptEnabled = true//允许使用js
            setRenderPriority(WebSettings.RenderPriority.HIGH) //提高渲染的优先级
            //优化
            domStorageEnabled = true
            databaseEnabled = true
            setAppCacheEnabled(true)
            allowFileAccess = true // 设置可以访问文件
            loadsImagesAutomatically = true//支持自动加载图片
            setDefaultTextEncodingName("utf-8")//设置编码格式
            userAgentString = H5Utils.getUserAgentString(userAgentString, context)//定制UserAgent
        }
        // Runs after the settings block, so the bridge attaches to a view that already has
        // JavaScript enabled and the custom user agent.
        loadJs()
        //注册事件广播接收者
        eventModule.registerReceiver(context)
    }

    /**
     * Teardown order: stop receiving event broadcasts, clear the bridge's client-side callbacks,
     * and remove the view from WebViewManger, all before the native WebView is destroyed.
     */
    override fun destroy() {
        //解除注册事件广播接收者
        eventModule.unregisterReceiver(context)
        //移除客户端侧所有的回调
        jsBridge?.destroy()
        //解除栈
        WebViewManger.removeWebView(this)
        super.destroy()
    }

    /**
     * 加载JS模块
     */
    private fun loadJs() {
        //通过无参构造创建扩展模块
        val exModules = exModuleClasses?.map {
            it.getConstructor().newInstance()
        }?.toTypedArray() ?: arrayOf<BaseJsModule>()
        NavigateModule.cameraClazz = Companion.cameraClazz
        NavigateModule.qrcodeClazz = Companion.qrcodeClazz
        // The built-in modules come first and the extension modules are spread after them. With no
        // extension classes, exactly seven modules are passed to the bridge.
        val modules = arrayOf(
                NavigateModule(this),
                eventModule,
                lifeCycleModule,
                SystemModule(),
                NetModule(),
                photoModule,
                LogModule(),
                *exModules
        )
        // Only these two modules receive the "onPause" and "onResume" notifications sent by
        // onLifecyclePause and onLifecycleResume.
        customEvent.registerObserver(lifeCycleModule)
        customEvent.registerObserver(photoModule)
        jsBridge = QNJsbridge(this, *modules)
    }

    fun loadUrl(bean: NavigateBean) {
        // The bean is stored before loading, so navigateBean is set by the time the page starts to
        // load.
        this.navigateBean = bean
        //进入首页
        this.loadUrl(navigateBean.jsUrl)
    }

    override fun loadUrl(url: String) {
        super.loadUrl(url)
        LogUtils.d(url)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /*navigate*/
    override fun navigateTo(activity: Activity, bean: NavigateBean) {
        navigateListener?.navigateTo(activity, bean)
    }

    override fun navigateAndClear(activity: Activity, bean: NavigateBean) {
        navigateListener?.navigateAndClear(activity, bean)
    }

    /*pause*/
    fun onLifecyclePause() {
        customEvent.notifyObservers("onPause", null)
    }

    /*resume*/
    fun onLifecycleResume() {
        customEvent.notifyObservers("onResume", null)
    }

    /**
     * 事件分发
     * @param eventMessage
     */
    fun onMessageEvent(eventMessage: EventMessage<Any?>) {
        // Only messages with code 1 reach eventModule; every other code is silently dropped.
        if (eventMessage.code == 1) {
            eventModule.onMessageEvent(eventMessage)
        }
    }

    /**
     * 设置监听
     * @param listener
     */
    fun setNavigateListener(listener: NavigateListener?) {
        this.navigateListener = listener
    }
}

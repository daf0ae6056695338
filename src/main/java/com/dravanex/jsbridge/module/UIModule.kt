/*
 * Bridge module whose @JSBridgeMethod functions are callable from the page. Each reads its
 * arguments from the JBMap, turns them into Kotlin values, a MenuBean or a ConfigBean, and calls
 * the matching UIModuleListener method. All of them except pickImage then answer the page with
 * responseOK as soon as the listener call returns.
 */
package com.dravanex.jsbridge.module

import com.dravanex.jsbridge.listener.UIModuleListener
import com.dravanex.jsbridge.model.ConfigBean
import com.dravanex.jsbridge.model.MenuBean
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.jsbridge.module.JBMap
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod
import com.yolanda.jsbridgelib.jsbridge.module.JsStaticModule

/**
 * jsbridge 界面类：标题栏、菜单、状态栏、加载框、图片，交给 UIModuleListener
 */
class UIModule(private val listener: UIModuleListener) : JsStaticModule() {

    /** {title, icon, color, onClick(回调)} */
    private fun toMenu(params: JBMap) = MenuBean(
            params.getString("title"),
            listener.resolveIcon(params.getString("icon")),
            params.getString("color"),
            params.getCallback("onClick")
    )

    @JSBridgeMethod
    fun setNavigationTitle(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        // Both strings go to the listener as read, with no default applied.
        listener.setNavigationTitle(params.getString("title"), params.getString("color"))
        responseOK(resolve)
    }

    @JSBridgeMethod
    fun setLeftMenu(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        // The listener's resolveIcon turns the icon name into a resource id while the MenuBean is
        // built, before setLeftMenu runs. The onClick callback travels inside the MenuBean so the
        // screen can call back into the page on tap.
        listener.setLeftMenu(toMenu(params))
        responseOK(resolve)
    }

    @JSBridgeMethod
    fun setRightMenu(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        listener.setRightMenu(toMenu(params))
        responseOK(resolve)
    }

    @JSBridgeMethod
    fun setNavigationBarImmersion(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        // The transparent value is forwarded as the raw integer; this module gives it no meaning.
        listener.setNavigationBarImmersion(params.getInt("transparent"))
        responseOK(resolve)
    }

    @JSBridgeMethod
    fun setStatusBarDarkFont(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        // Only 1 selects dark font; 0, 2 or any other number gives false.
        listener.setStatusBarDarkFont(params.getInt("isDark") == 1)
        responseOK(resolve)
    }

    /** {immersion, navColor, isHidden, alpha}，同 ConfigBean */
    @JSBridgeMethod
    fun setImmersionBar(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        val config = ConfigBean()
        config.immersion = params.getInt("immersion")
        // A missing navColor becomes an empty string, so ConfigBean never receives null here.
        config.navColor = params.getString("navColor") ?: ""
        config.isHidden = params.getInt("isHidden")
        // alpha is set only when the page sends it; otherwise ConfigBean keeps its own default.
        if (params.hasKey("alpha")) config.alpha = params.getDouble("alpha")
        listener.setImmersionBar(config)
        responseOK(resolve)
    }

    @JSBridgeMethod
    fun setTabStatus(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        listener.setTabStatus(params.getInt("status"))
        responseOK(resolve)
    }

    /** {support: 1 可返回 / 0 不可返回} */
    @JSBridgeMethod
    fun setPageBackOperate(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        // There are three outcomes: no "support" key gives null, support 1 gives true, and any
        // other value gives false.
        listener.setPageBackOperate(if (params.hasKey("support")) params.getInt("support") == 1 else null)
        responseOK(resolve)
    }

    @JSBridgeMethod
    fun showLoading(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        listener.onShowLoading()
        responseOK(resolve)
    }

    @JSBridgeMethod
    fun hideLoading(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        listener.onHideLoading()
        responseOK(resolve)
    }

    /** {bucket}，由界面选图上传后回调页面 */
    @JSBridgeMethod
    fun pickImage(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        // No responseOK here. The listener receives this module with resolve and reject, and
        // answers the page itself after picking and uploading.
        listener.onPickImage(this, params.getString("bucket"), resolve, reject)
    }

    /** {images: [...], index} */
    @JSBridgeMethod
    fun previewImage(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        // images goes to the listener as the raw JBArray and index as sent; no range check against
        // the array size is made here.
        listener.onPreviewImage(params.getJBArray("images"), params.getInt("index"))
        responseOK(resolve)
    }
}

/*
 * Host-screen side of UIModule. Each method carries out one UI request from the page with values
 * already parsed by UIModule.
 */
package com.dravanex.jsbridge.listener

import com.dravanex.jsbridge.model.ConfigBean
import com.dravanex.jsbridge.model.MenuBean
import com.dravanex.jsbridge.module.UIModule
import com.yolanda.jsbridgelib.jsbridge.module.JBArray
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback

/**
 * UIModule 的界面操作，由承载页面的界面实现
 */
interface UIModuleListener {

    fun setNavigationTitle(title: String?, color: String?)

    fun setLeftMenu(menuObj: MenuBean?)

    fun setRightMenu(menuObj: MenuBean?)

    /** 菜单图标名转成图标资源 */
    fun resolveIcon(icon: String?): Int

    fun setNavigationBarImmersion(transparent: Int)

    fun setStatusBarDarkFont(isDark: Boolean)

    fun setImmersionBar(configBean: ConfigBean?)

    fun setTabStatus(status: Int)

    /**
     * null means the page did not send "support"; otherwise the value is true only when support
     * was 1.
     */
    fun setPageBackOperate(supportBack: Boolean?)

    fun onShowLoading()

    fun onHideLoading()

    /**
     * Unlike the other calls, the reply to the page is left to the implementer, which must invoke
     * resolve or reject itself.
     */
    fun onPickImage(uiModule: UIModule?, bucket: String?, resolve: JBCallback?, reject: JBCallback?)

    fun onPreviewImage(image_list: JBArray?, index: Int)
}

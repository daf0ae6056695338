package com.dravanex.jsbridge.model

import com.yolanda.jsbridgelib.jsbridge.module.JBCallback

/**
 * 标题栏菜单：文字、图标资源、文字颜色、点击时回调页面
 */
data class MenuBean(
        var title: String? = null,
        var icon: Int = 0,
        var color: String? = null,
        var onClick: JBCallback? = null
)

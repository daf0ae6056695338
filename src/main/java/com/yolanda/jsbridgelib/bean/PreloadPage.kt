package com.yolanda.jsbridgelib.bean

/**
 * 预加载页面
 */
data class PreloadPage(var mark: String = "", var url: String = "")

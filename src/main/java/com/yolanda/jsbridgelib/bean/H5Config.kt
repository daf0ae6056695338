package com.yolanda.jsbridgelib.bean

/**
 * H5配置文件内容
 */
data class H5Config(
    var port: Int = 8600,
    var defaultUrl: String = "/index.html",
    var preloadingPage: List<PreloadPage>? = null
)

package com.yolanda.jsbridgelib.bean

/**
 * 返回给H5的图片
 */
data class ImageResult(val path: String, val url: String)

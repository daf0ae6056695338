package com.dravanex.taste.net.errors

/**
 * 服务器返回的错误码
 */
class ServerException(val code: Int, val msg: String?) : RuntimeException(msg)

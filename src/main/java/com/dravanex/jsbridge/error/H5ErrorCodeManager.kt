/*
 * Exposes the H5ErrorConst codes that are returned to pages, as properties of one lazily created
 * instance.
 */
package com.dravanex.jsbridge.error

import com.dravanex.jsbridge.H5ErrorConst

/**
 * 返回给页面的错误码（取值见 H5ErrorConst）
 */
class H5ErrorCodeManager private constructor() {

    val ERROR_LOCATION_PERMISSIONS_CLOSE = H5ErrorConst.ERROR_LOCATION_PERMISSIONS_CLOSE
    val ERROR_BLUETOOTH_CLOSE = H5ErrorConst.ERROR_BLUETOOTH_CLOSE
    val ERROR_POSITION_CLOSE = H5ErrorConst.ERROR_POSITION_CLOSE
    val ERROR_ARGUMENT_ILLEGAL = H5ErrorConst.ERROR_ARGUMENT_ILLEGAL
    val ERROR_UNKNOWN_ERROR = H5ErrorConst.ERROR_UNKNOWN_ERROR
    val ERROR_ONE_KEY_LOGIN_TOKEN_ERROR = H5ErrorConst.ERROR_ONE_KEY_LOGIN_TOKEN_ERROR

    companion object {
        /**
         * The JvmName makes Java see this getter as impl(), so it does not clash with the explicit
         * getImpl() below; Java callers can use either.
         */
        @get:JvmName("impl")
        val impl: H5ErrorCodeManager by lazy { H5ErrorCodeManager() }

        fun getImpl(): H5ErrorCodeManager = impl
    }
}

/*
 * Serializable response envelope whose code marks the outcome: 20000 success, 10000 failure, 30001
 * argument error.
 */
package com.yolanda.jsbridgelib.server

import java.io.Serializable

class BaseRespondResult<T> : Serializable {
    var code = 0
    var msg: String? = null
    var data: T? = null
    var errors: String? = null
    fun setSuccess() {
        code = 20000
    }

    fun setFailure() {
        code = 10000
    }

    fun setArgumentError() {
        code = 30001
    }

    /**
     * Only the code 20000 counts as success, so a fresh result with the default code 0 does not.
     */
    val isSuccess: Boolean
        get() = code == 20000

    override fun toString(): String {
        return "BaseRespondResult{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                ", errors='" + errors + '\'' +
                '}'
    }
}

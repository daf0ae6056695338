/*
 * Generic serializable envelope for a server reply: a numeric code, an optional message and error
 * text, and a typed payload, with a field-by-field toString.
 */
package com.dravanex.taste.net.entry

import java.io.Serializable

class BaseRespondResult<T> : Serializable {
    var code = 0
    var msg: String? = null
    var data: T? = null
    var errors: String? = null

    override fun toString(): String {
        return "BaseRespondResult{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                ", errors='" + errors + '\'' +
                '}'
    }
}

package com.dravanex.taste.net.entry

import java.io.Serializable

/**
 * Reply envelope without data.
 */
class BaseStateResult : Serializable {
    var code = 0
    var msg: String? = null
}

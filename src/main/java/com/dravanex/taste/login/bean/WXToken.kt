/*
 * Mutable holder for the token response, with snake_case field names that mirror the JSON keys.
 * Strings default to null and expires_in to 0, and toString prints every field.
 */
package com.dravanex.taste.login.bean

class WXToken {
    var access_token: String? = null
    var expires_in: Int = 0
    var refresh_token: String? = null
    var openid: String? = null
    var scope: String? = null
    var unionid: String? = null
    override fun toString(): String {
        return "WXToken(access_token=$access_token, expires_in=$expires_in, refresh_token=$refresh_token, openid=$openid, scope=$scope, unionid=$unionid)"
    }

}

/*
 * Holds compile-time action name strings for WX login code delivery, WX cancel and denial errors,
 * WX share success, and one-key auth success or failure.
 */
package com.dravanex.taste.constant

object LoginConst {
    const val ACTION_WX_LOGIN_CODE = "action_wx_login_code"
    const val ACTION_WX_ERR_USER_CANCEL = "action_wx_err_user_cancel"
    const val ACTION_WX_ERR_AUTH_DENIED = "action_wx_err_auth_denied"
    const val ACTION_WX_SHARE_OK = "action_wx_share_ok"

    const val ACTION_ONEKEY_AUTH_SUCCESS = "action_onekey_auth_success"
    const val ACTION_ONEKEY_AUTH_ERR = "action_onekey_auth_err"
}

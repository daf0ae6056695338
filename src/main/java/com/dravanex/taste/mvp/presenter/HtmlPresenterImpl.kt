/*
 * Runs the two halves of WeChat login. getWXCode asks the installed WeChat client for an
 * authorization code with the snsapi_userinfo scope. wxLogin sends a received code, with the app's
 * credentials and grant_type authorization_code, to LoginApiStore.fetchWXToken and reports success
 * or failure to HtmlView. This class does not receive the code itself; wxLogin must be called with
 * it.
 */
package com.dravanex.taste.mvp.presenter

import com.dravanex.taste.login.impl.LoginApiStore
import com.dravanex.taste.mvp.view.HtmlView
import com.dravanex.taste.util.WxUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.yolanda.health.qnbaselibrary.toast.QNToastUtils

class HtmlPresenterImpl(val mView: HtmlView) {
    private val mStore by lazy { LoginApiStore() }


    fun getWXCode() {
        //拿取wxapi
        val api: IWXAPI? = WxUtils.getWxApi()
        // If there is no API object or no installed client, no request is sent and only a long
        // toast is shown.
        if (api == null || !api.isWXAppInstalled) {
            QNToastUtils.showLong("无法获取微信Api或者未安装微信客户端")
            return
        }
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo" //应用的作用域
        req.state = "qinniuplus_wx_login"
        api.sendReq(req)
    }

    fun wxLogin(code: String) {
        val params = HashMap<String, String>()
        params["appid"] = "YOUR_WX_APP_ID"
        params["secret"] = "YOUR_WX_APP_SECRET"
        params["code"] = code
        params["grant_type"] = "authorization_code"
        mStore.fetchWXToken(params)
            .subscribe({
                mView.onWxTokenSuccess(it)
            }, {
                mView.onWxTokenFailure()
            })
    }

}

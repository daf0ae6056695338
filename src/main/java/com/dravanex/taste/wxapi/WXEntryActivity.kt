/*
 * Receives the results WeChat sends back after a login or share request and turns them into event
 * bus messages. The lazily fetched IWXAPI parses each incoming intent in onCreate or onNewIntent
 * and calls back onReq or onResp on this activity. onResp posts one message for each recognized
 * outcome and then finishes.
 */
package com.dravanex.taste.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dravanex.plus.qnlogutils.QNLoggerUtils
import com.dravanex.taste.eventbus.BusMsgModel
import com.dravanex.taste.eventbus.EventBusHelper
import com.dravanex.taste.util.WxUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private val wxApi: IWXAPI? by lazy { WxUtils.getWxApi() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxApi?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this result rather than the
        // intent that first started the activity.
        setIntent(intent)
        wxApi?.handleIntent(intent, this)
        QNLoggerUtils.d("WXEntryActivity", "onNewIntent")
    }

    override fun onReq(baseReq: BaseReq?) {
        QNLoggerUtils.d("WXEntryActivity", baseReq?.type.toString())
    }

    override fun onResp(baseResp: BaseResp?) {
        QNLoggerUtils.d("WXEntryActivity", baseResp?.errCode.toString())
        // A null response posts nothing. Other error codes, and an OK response that is neither
        // SendAuth.Resp nor SendMessageToWX.Resp, also post nothing and leave the activity open.
        val code = baseResp?.errCode
        if (code != null) {
            if (code == BaseResp.ErrCode.ERR_OK) {
                if (baseResp is SendAuth.Resp) {
                    val authCode = baseResp.code
                    EventBusHelper.post(BusMsgModel("action_wx_login_code", authCode))
                    finish()
                }
                if (baseResp is SendMessageToWX.Resp) {
                    EventBusHelper.post("action_wx_share_ok")
                    finish()
                }
            } else if (code == BaseResp.ErrCode.ERR_USER_CANCEL) {
                EventBusHelper.post("action_wx_err_user_cancel")
                finish()
            } else if (code == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                EventBusHelper.post("action_wx_err_auth_denied")
                finish()
            }
        }
    }
}

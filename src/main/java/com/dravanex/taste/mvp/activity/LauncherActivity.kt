/*
 * Launch screen that starts the local server in onCreate, then waits on the event bus for
 * ACTION_AND_SERVER_STARTED. When that event arrives it logs it and opens /Home.html under
 * Api.h5Url.
 */
package com.dravanex.taste.mvp.activity

import android.os.Bundle

import com.dravanex.taste.R
import com.dravanex.taste.api.Api
import com.dravanex.taste.eventbus.BusMsgModel
import com.dravanex.taste.log.LogInterceptor
import com.dravanex.taste.server.LocalServerManager
import com.yolanda.health.qnbaselibrary.bar.ImmersionBar
import com.yolanda.jsbridgelib.common.JsLibrary

/**
 * 启动页
 */
class LauncherActivity : EventBusActivity() {

    private fun initData() {
        LocalServerManager.startServer(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        //黑字
        ImmersionBar.with(this).statusBarDarkFont(true).fullScreen(true).init()
        initData()
    }

    override fun onFetchBusMsg(event: BusMsgModel<*>) {
        if (event.action == "ACTION_AND_SERVER_STARTED") {
            LogInterceptor.logH5E("收到服务器启动成功")
            JsLibrary.start(this, Api.h5Url, "/Home.html") {
                // finish runs inside the JsLibrary callback, so the launcher stays open until the
                // library calls it.
                finish()
            }
        }
    }

}

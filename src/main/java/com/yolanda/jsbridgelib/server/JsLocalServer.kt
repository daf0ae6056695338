/*
 * Starts and stops one shared local web server on JsLibrary.port. It is built and started on a
 * background thread, and the caller's callback runs on the UI thread once the server has started.
 * If mServer is already running, startServer runs the callback at once and builds nothing. A
 * startup exception calls reStartServer, which retries through startServer up to 20 times.
 */
package com.yolanda.jsbridgelib.server

import android.app.Activity

import com.yanzhenjie.andserver.AndServer
import com.yanzhenjie.andserver.Server
import com.yolanda.jsbridgelib.common.JsLibrary
import com.yolanda.jsbridgelib.util.LogUtils

import java.util.concurrent.TimeUnit

object JsLocalServer {

    private var mServer: Server? = null
    private var intervalCount = 0
    private fun reStartServer(context: Activity) {
        // intervalCount is private and only ever increases here, so the 20-attempt limit covers
        // the object's whole lifetime rather than each start.
        intervalCount++
        if (intervalCount <= 20) {
            LogUtils.d("重启服务$intervalCount 次")
            // Retries pass no listener, so they use the empty default callback.
            startServer(context)
        }
    }

    fun startServer(context: Activity, listener: () -> Unit = {}) {
        if (mServer?.isRunning == true) {
            listener()
        } else {
            Thread(Runnable {
                mServer = AndServer.webServer(context).port(JsLibrary.port).timeout(10, TimeUnit.SECONDS).listener(object : Server.ServerListener {
                    override fun onStarted() {
                        context.runOnUiThread(Runnable {
                            listener()
                        })
                    }

                    override fun onStopped() {}
                    override fun onException(e: Exception) {
                        e.printStackTrace()
                        reStartServer(context)
                    }
                }).build()

                if (null != mServer) {
                    if (!mServer!!.isRunning) {
                        mServer!!.startup()
                        LogUtils.d("本地服务器准备启动中")
                    }else{
                        LogUtils.d("本地服务器已启动，简单执行回调")
                    }
                }else{
                    LogUtils.d("startServer mServer为null")

                }
            }).start()
        }
    }

    fun stopServer() {
        if (mServer != null) {
            mServer!!.shutdown()
        }
        LogUtils.d("本地服务器已停止")
    }


}

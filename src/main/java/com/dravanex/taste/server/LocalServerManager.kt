/*
 * Manages one embedded AndServer web server held in mServer, which all the methods share.
 * startServer builds and starts it on a new thread at the saved port plus restartCount. On a
 * successful start, the port is written back to JsLibrary and the config store, and events are
 * posted. On error, the listener calls reStartServer, which raises restartCount and starts again
 * on the next port, up to 20 attempts. checkServerState restarts the server with a reload request
 * when it is missing or not running.
 */
package com.dravanex.taste.server

import android.content.Context
import com.dravanex.plus.qnlogutils.QNLogConstant
import com.dravanex.plus.qnlogutils.QNLoggerUtils
import com.dravanex.taste.application.BaseApplication
import com.dravanex.taste.db.SystemConfigRepositoryImpl
import com.dravanex.taste.eventbus.EventBusHelper
import com.dravanex.taste.log.LogInterceptor
import com.yanzhenjie.andserver.AndServer
import com.yanzhenjie.andserver.Server
import com.yolanda.jsbridgelib.common.JsLibrary
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

object LocalServerManager {
    private val TAG = "LocalServerManager"

    private var mServer: Server? = null
    /**
     * Counts the restarts triggered by errors, and is also added to the base port.
     */
    private var restartCount = 0

    /**
     * Starts the server only when mServer is null or not running, passing true so the H5 page is
     * reloaded once it is up; otherwise it only logs.
     */
    fun checkServerState() {
        if (null == mServer) {
            QNLoggerUtils.recordLog(QNLogConstant.TAG_H5, TAG, "mServer为空!")
            BaseApplication.instance?.let {
                startServer(it, true)
            }
        } else if (null!=mServer&&!mServer!!.isRunning) {
            QNLoggerUtils.recordLog(QNLogConstant.TAG_H5, TAG, "mServer?.isRunning 为 false!")
            BaseApplication.instance?.let {
                startServer(it, true)
            }
        } else {
            QNLoggerUtils.recordLog(QNLogConstant.TAG_H5, TAG, "未知加载错误异常!")
        }
    }

    private fun reStartServer(context: Context) {
        restartCount += 1
        // restartCount is never reset here. It caps retries at 20 for the object's lifetime and
        // also shifts the port on each retry.
        if (restartCount <= 20) {
            QNLoggerUtils.recordLog(QNLogConstant.TAG_H5, TAG, "本地服务器onException -> 本地服务器第${restartCount}次重启")
            // Passes false, so a server started by a retry does not request an H5 reload.
            startServer(context, false)
        }
    }

    /**
     * 在后台线程中构建并启动本地服务器，端口为保存的端口加上重启次数
     */
    fun startServer(context: Context, needNoticeReload: Boolean = false) {
        Thread {
            try {
                LogInterceptor.logAndWirteH5(TAG, "执行线程:" + Thread.currentThread().name)
                val address: InetAddress = InetAddress.getLocalHost()
                // With saved port 8080 and restartCount 2, this gives 8082. Because a successful
                // start saves the shifted port, a later start adds restartCount on top of it
                // again, giving 8084.
                val port: Int = SystemConfigRepositoryImpl.getIntValue("localServerPort", JsLibrary.port) + restartCount
                val server = AndServer.webServer(context)
                        .port(port)
                        .timeout(10, TimeUnit.SECONDS)
                        .listener(object : Server.ServerListener {
                            override fun onStarted() {
                                LogInterceptor.logAndWirteH5(TAG, "本地服务器启动成功")
                                LogInterceptor.logAndWirteH5(TAG, address.hostAddress)
                                LogInterceptor.logAndWirteH5(TAG, "端口： " + port)
                                // Publishes the port actually in use, so the JS side and later
                                // startups read it.
                                JsLibrary.port = port
                                SystemConfigRepositoryImpl.saveValue("localServerPort", port.toString(), "")
                                //easyBus发出事件
                                EventBusHelper.post("ACTION_AND_SERVER_STARTED")
                                if (needNoticeReload) {
                                    QNLoggerUtils.recordLog(QNLogConstant.TAG_H5, TAG, "发出重新加载h5页面事件!")
                                    EventBusHelper.post("action_h5_reload")
                                }
                            }

                            override fun onException(e: Exception) {
                                LogInterceptor.logAndWirteH5(TAG, "本地服务器onException -> $e")
                                LogInterceptor.logAndWirteH5(TAG, "本地服务器onException -> " + e.message)
                                LogInterceptor.logAndWirteH5(TAG, "本地服务器onException -> " + e.localizedMessage)
                                reStartServer(context)
                            }

                            override fun onStopped() {
                                LogInterceptor.logAndWirteH5(TAG, "本地服务器onStopped")
                            }
                        })
                        .build()
                // The new instance replaces mServer before startup, so checkServerState and
                // stopServer act on it from here on.
                mServer = server
                if (null != mServer) {
                    // startup is called only when the server is not already running.
                    if (mServer!!.isRunning) {
                        mServer!!.inetAddress.hostAddress
                        LogInterceptor.logAndWirteH5(TAG, "本地服务器已启动，简单执行回调")
                    } else {
                        mServer!!.startup()
                        LogInterceptor.logAndWirteH5(TAG, "本地服务器准备启动中")
                    }
                } else {
                    LogInterceptor.logAndWirteH5(TAG, "startServer mServer为null")
                }
                LogInterceptor.logAndWirteH5(TAG, "执行完任务:$mServer")
            } catch (e: UnknownHostException) {
                e.printStackTrace()
                LogInterceptor.logAndWirteH5(TAG, "执行任务时出错:$e")
            }
        }.start()
    }


    /**
     * mServer is not cleared here, so later calls to checkServerState go through its isRunning
     * state rather than the null branch.
     */
    fun stopServer() {
        mServer?.shutdown()
        LogInterceptor.logAndWirteH5(TAG, "本地服务器已停止")
    }
}

/*
 * Connects JS event listeners, open WebViews and in-app local broadcasts through one shared map
 * from event name to JS callback. eventChannelOn fills the map and eventChannelOff removes entries
 * from it. eventChannelEmit pushes an EventMessage to every listed WebView, and onMessageEvent and
 * the broadcast receiver look up the map by event name to run the stored callback. Broadcasts
 * reach the map only between registerReceiver and unregisterReceiver.
 */
package com.yolanda.jsbridgelib.module

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.yolanda.jsbridgelib.base.BaseJsModule
import com.yolanda.jsbridgelib.bean.EventMessage
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.jsbridge.module.JBMap
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod
import com.yolanda.jsbridgelib.util.WebViewManger
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

/**
 * 事件订阅与通知
 */
class EventModule : BaseJsModule() {

    // js层注册的事件监听集合
    private val eventListeners = HashMap<String, JBCallback?>()

    /**
     * 发送事件
     */
    @JSBridgeMethod
    fun eventChannelEmit(params: JBMap, success: JBCallback, error: JBCallback) {
        val eventName = params.getString("eventName")
        val data = params.getString("data")

        // Both eventName and data are required. The message is handed to every WebView in
        // WebViewManger.getWebViewList().
        if (eventName != null && data != null) {
            val eventMessage = EventMessage<Any?>(1, eventName, data)
            // 分发给所有已打开的WebView
            for (webView in WebViewManger.getWebViewList()) {
                webView.onMessageEvent(eventMessage)
            }
            // Success is reported after dispatch, even when the WebView list is empty.
            responseSuccess(success)
        }
        else {
            responseError(error)
        }
    }

    /**
     * 移除事件监听
     */
    @JSBridgeMethod
    fun eventChannelOff(params: JBMap, success: JBCallback, error: JBCallback) {
        Log.e("qzx", "eventChannelOff, params = $params")
        val eventName = params.getString("eventName")
        // An empty name is rejected. Removing a name that was never registered still reports
        // success, because HashMap.remove just returns null.
        if (eventName.isNotEmpty()) {
            eventListeners.remove(eventName)
            responseSuccess(success)
        }
        else {
            responseError(error)
        }
    }

    /**
     * 添加事件监听
     */
    @JSBridgeMethod
    fun eventChannelOn(params: JBMap, success: JBCallback, error: JBCallback) {
        Log.e("qzx", "eventChannelOn, params = $params")
        val eventName = params.getString("eventName")
        // fn is the JS function to run each time the event fires.
        val callback = params.getCallback("fn")

        if (eventName != null && callback != null) {
            // Only one listener is kept per name. Registering the same eventName again overwrites
            // the earlier callback, and a single eventChannelOff then removes it for everyone.
            eventListeners[eventName] = callback
            responseSuccess(success)
        }
        else {
            responseError(error)
        }
    }

    /**
     * 事件消息
     */
    fun onMessageEvent(event: EventMessage<Any?>) {
        // Events with no registered listener are dropped silently.
        val callback = eventListeners[event.id] ?: return
        callback.apply(event.data)
    }

    /**
     * 第三放app发送多event到qntaste并接收回调数据
     */
    fun registerReceiver(context: Context) {
        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_JSBRIDGE_EVENT)

        LocalBroadcastManager
            .getInstance(context)
            .registerReceiver(eventReceiver, intentFilter)
    }

    /**
     * Looks up the listener by the name extra. It then calls the listener with no argument when
     * the data extra is absent, otherwise with that extra parsed as a JSONObject.
     */
    private val eventReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val eventName = intent.getStringExtra(EXTRA_JSBRIDGE_EVENT_NAME)
                // Broadcasts for names with no listener return here, before the data extra is
                // read.
                val callback = eventListeners[eventName] ?: return

                val eventData = intent.getStringExtra(EXTRA_JSBRIDGE_EVENT_DATA)
                Log.e("qzx", "eventReceiver, onReceive, data = $eventData")
                if (eventData == null) {
                    callback.apply()
                }
                else {
                    // Text that is not a JSON object, such as "[1,2]" or plain words, throws
                    // JSONException. That exception is logged, and the callback is not run.
                    val data = JSONObject(eventData)
                    callback.apply(data)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                Log.e("EventModule", e.toString())
            }
        }
    }

    /**
     * Pairs with registerReceiver. The listener map is left as it is.
     */
    fun unregisterReceiver(context: Context) {
        // 取消监听
        LocalBroadcastManager
            .getInstance(context)
            .unregisterReceiver(eventReceiver)
    }

    /**
     * Releasing touches neither eventListeners nor the receiver registration.
     */
    override fun onRelease() { }


    companion object {
        /**
         * Senders must use this action to pass the filter, and must put the name and JSON text in
         * the two extras below.
         */
        const val ACTION_JSBRIDGE_EVENT = "com.dravanex.qntaste.action_jsbridge_event" //广播toAction
        const val EXTRA_JSBRIDGE_EVENT_NAME = "com.dravanex.qntaste.extra_jsbridge_event_name" //事件名
        const val EXTRA_JSBRIDGE_EVENT_DATA = "com.dravanex.qntaste.extra_jsbridge_event_data" //事件数据
    }
}

/*
 * JS bridge module that lets the page switch the view type of HtmlCameraXActivity and relays
 * native events delivered as local broadcasts. switchContext passes the requested type, defaulting
 * to "webView", to every open HtmlCameraXActivity in BaseApplication.activityList and resolves
 * with {"result":"ok"}. eventReceiver looks up the event name in eventListeners and calls the
 * stored callback with the JSON data or with no arguments. registerReceiver must run before events
 * can arrive, and unregisterReceiver detaches the same receiver through the module's context.
 */
package com.dravanex.taste.jsbridge.module

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.JsonParser
import com.dravanex.taste.application.BaseApplication
import com.dravanex.taste.mvp.activity.HtmlCameraXActivity
import com.yolanda.jsbridgelib.base.BaseJsModule
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.jsbridge.module.JBMap
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod

import org.json.JSONException
import org.json.JSONObject

class CameraEventModule : BaseJsModule() {
        /**
         * Action and extra keys of the local broadcast that eventReceiver accepts; a sender must
         * use these exact strings.
         */
        companion object {

        const val EXTRA_JSBRIDGE_EVENT_NAME = "com.dravanex.qntaste.extra_jsbridge_event_name"

        const val EXTRA_JSBRIDGE_EVENT_DATA = "com.dravanex.qntaste.extra_jsbridge_event_data"

        const val ACTION_JSBRIDGE_EVENT = "com.dravanex.qntaste.action_jsbridge_event"
    }

    fun registerReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_JSBRIDGE_EVENT)
        LocalBroadcastManager.getInstance(context).registerReceiver(eventReceiver, intentFilter)
    }
    override fun onRelease() {

    }

    @JSBridgeMethod
    fun switchContext(params: JBMap, resolve: JBCallback, reject: JBCallback?) {
        try {
            var type = params.getString("type")
            if (TextUtils.isEmpty(type)) {
                type = "webView"
            }
            for (activity in BaseApplication.activityList) {
                if (activity is HtmlCameraXActivity) {
                    activity.onViewTypeChange(type)
                }
            }
            val result = "{\"result\":\"ok\"}"
            val ret = JsonParser().parse(result).asJsonObject
            resolve.apply(ret)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private val eventListeners: MutableMap<String, JBCallback> = HashMap()

    /**
     * Chosen on first access only: the first tracked activity if any exists, otherwise the
     * application instance; later changes to the list do not alter it.
     */
    val mContext: Any? by lazy {
        if (BaseApplication.activityList.size > 0) {
            BaseApplication.activityList[0]
        } else {
            BaseApplication.instance
        }
    }
    fun unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(eventReceiver)
    }

    private val eventReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val eventName =
                    intent.getStringExtra(EXTRA_JSBRIDGE_EVENT_NAME)
                // Events whose name has no stored callback are dropped; a missing name extra
                // yields null, which also finds no entry.
                val callback = eventListeners[eventName] ?: return
                val args = intent.getStringExtra(EXTRA_JSBRIDGE_EVENT_DATA)
                // Without a data extra the callback runs with no arguments; otherwise the string
                // must parse as a JSON object, and a JSONException is logged instead of calling
                // back.
                if (args == null) {
                    callback.apply()
                } else {
                    val obj = JSONObject(args)
                    callback.apply(obj)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                Log.e("EventModule", e.toString())
            }
        }
    }

}

/*
 * Handles page navigation requests sent from the web layer through the bridge. navigateTo turns
 * the "path", "params" and "config" entries into a URL with a query string and a ConfigBean,
 * starts HtmlActivity with them, and finishes the calling activity when replace is 1. navigateBack
 * walks BaseApplication.activityList from the newest entry and finishes HtmlActivity pages above
 * the one whose TAG equals the requested path. resetNav resets the crash-report id and then
 * delegates to navigateTo with task clearing. Failures reach the page through reject, with an
 * error code from H5ErrorCodeManager.
 */
package com.dravanex.taste.jsbridge.module

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils

import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.jsbridge.module.JBMap
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod
import com.yolanda.jsbridgelib.jsbridge.module.JsStaticModule
import com.google.gson.JsonParser
import com.dravanex.jsbridge.error.H5ErrorCodeManager
import com.dravanex.jsbridge.model.ConfigBean
import com.dravanex.taste.api.Api
import com.dravanex.taste.application.BaseApplication
import com.dravanex.taste.eventbus.BusMsgModel
import com.dravanex.taste.eventbus.EventBusHelper
import com.dravanex.taste.mvp.activity.HtmlActivity
import com.dravanex.taste.mvp.helper.BuglyHelper

import org.json.JSONObject

/**
 * jsbridge 导航类
 */
class NavigateModule  : JsStaticModule() {

    /**
     * Built on first use, then shared by both parsing helpers.
     */
    private val mJsonParser: JsonParser by lazy { JsonParser() }


    /**
     * 解析前端配置项
     * @param config Any?
     * @return ConfigBean
     */
    private fun constructGetConfig(config: Any?): ConfigBean {

        // With no config, the defaults (0, "", 1.0, 0) are returned; alpha is not read here, so it
        // always stays 1.0.
        val tmpBean = ConfigBean()

        if (config == null) {
            return tmpBean
        }

        // The text must be a JSON object, or asJsonObject throws and navigateTo rejects with
        // ERROR_ARGUMENT_ILLEGAL.
        val jsonConfig = mJsonParser.parse(config.toString())
        val map = Api.constructHttpParams(jsonConfig.asJsonObject)

        // A non-numeric value such as "yes" makes toInt throw, which also ends in that rejection.
        tmpBean.immersion = map["immersion"]?.toInt() ?: 0
        tmpBean.navColor = map["navColor"] ?: ""
        tmpBean.isHidden = map["isHidden"]?.toInt() ?: 0
        tmpBean.replace = map["replace"]?.toInt() ?: 0

        return tmpBean

    }

    /**
     * 生成新的url
     * @param url String 地址
     * @param obj Any?
     * @return String 新地址
     */
    private fun constructGetParams(url: String, obj: Any?): String {

        if (obj == null) {
            return url
        }

        //解析参数
        val jsonParams = mJsonParser.parse(obj.toString())
        val map = Api.constructHttpParams(jsonParams.asJsonObject)

        // Example: url "page/a" with {"id":"7","name":"a b"} becomes "page/a?id=7&name=a%20b" once
        // the trailing character is cut; with an empty map the cut removes the '?' and leaves
        // "page/a".
        var get = "$url?"

        for (entry in map.entries) {
            get += "${entry.key}=${Uri.encode(entry.value)}&"
        }

        //去掉末尾的&
        get = get.substring(0, get.length - 1)

        return get
    }

    /**
     * 跳转回前一页
     */
    @JSBridgeMethod
    fun navigateBack(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {

            val dest = params.getString("path")
            val bundle = params.getString("params")

            // With a path, only HtmlActivity pages above the matching one are closed, and the
            // matching page stays open.
            if (!TextUtils.isEmpty(dest)) {

                val finishActivitis = mutableListOf<Activity>()

                // Walking newest first means the break keeps the target and everything older; if
                // no TAG matches, every HtmlActivity in the list is finished.
                for (i in BaseApplication.activityList.size - 1 downTo 0) {
                    val activity = BaseApplication.activityList[i]
                    if (activity is HtmlActivity) {
                        if (activity.TAG == dest) {
                            break
                        }
                        finishActivitis.add(activity)
                    }
                }

                for (activity in finishActivitis) {
                    activity.finish()
                }

            } else if (mContext is Activity) {
                //返回真实的前一页
                (mContext as Activity).finish()
            } else {
                responseError(reject, H5ErrorCodeManager.impl.ERROR_UNKNOWN_ERROR)
            }

            //发送事件
            bundle?.let {
                // The params text must be a JSON object, or the JSONObject constructor throws into
                // the catch below.
                EventBusHelper.post(BusMsgModel("ACTION_NEED_BACK_TO_PRE_ACTIVTIY", JSONObject(it)))
            }

        } catch (e: Exception) {
            e.printStackTrace()
            responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    /**
     * 跳转
     * @param params 所有参数 {{path:"目标路由", params:"url参数")}}
     * @param resolve 成功回调
     * @param reject 失败回调
     *
     */
    @JSBridgeMethod
    fun navigateTo(params: JBMap, resolve: JBCallback, reject: JBCallback, isClearTask: Boolean = true) {


        try {
            //前端请求的目标界面地址
            val dest = params.getString("path")

            // A missing or empty path rejects before any activity is started.
            if (TextUtils.isEmpty(dest)) {
                responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
                return
            }

            //获取前端传入的参数
            val htmlParams = params.get("params")

            //尝试获取前端配置项
            val htmlConfig = params.get("config")

            //生成新的URL
            val newUrl = constructGetParams(dest, htmlParams)

            //获取前端配置参数
            val configBean = constructGetConfig(htmlConfig)

            val intent = HtmlActivity.getCallIntent(mContext, newUrl, dest, configBean)
            // When isClearTask is true, the new page starts a fresh task and the existing
            // activities in the task are cleared.
            if (isClearTask) {
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            }
            mContext.startActivity(intent)

            //是否关闭当前窗口
            if (configBean.replace == 1) {
                // The caller is finished only when mContext is an Activity.
                if (mContext is Activity) (mContext as Activity).finish()
            }

            // Resolves with no data once the intent has been sent.
            responseOK(resolve)
        } catch (e: Exception) {
            e.printStackTrace()
            responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }


    }

    /**
     * 重置导航堆栈
     * @param params JBMap
     * @param resolve JBCallback
     * @param reject JBCallback
     */
    @JSBridgeMethod
    fun resetNav(params: JBMap, resolve: JBCallback, reject: JBCallback) {

        //重置bugly id
        BuglyHelper.setBuglyId()

        // Always passes true, so the new page replaces the whole task.
        navigateTo(params, resolve, reject, true)
    }


}

/*
 * Exposes page navigation to the web page through bridge methods. navigateBack closes activities
 * tracked by AppManger. navigateTo and reLaunch build a NavigateBean from the request and route it
 * either to a dedicated screen or to the NavigateListener. The remaining methods exit the app or
 * show and hide PreloadHelper loading views by mark. Every method reads its arguments from the
 * JBMap and acts on the current activity and context inherited from BaseJsModule.
 */
package com.yolanda.jsbridgelib.module

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.util.Log

import com.google.gson.JsonParser
import com.yolanda.jsbridgelib.base.BaseJsModule
import com.yolanda.jsbridgelib.bean.NavigateBean
import com.yolanda.jsbridgelib.common.PreloadHelper
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.jsbridge.module.JBMap
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod
import com.yolanda.jsbridgelib.module.listener.NavigateListener
import com.yolanda.jsbridgelib.ui.JsBridgeActivity
import com.yolanda.jsbridgelib.util.ActivityAnimUtils
import com.yolanda.jsbridgelib.util.AppManger
import com.yolanda.jsbridgelib.util.SystemUtils

/**
 * listener may be null; in that case navigateTo's default route and reLaunch's page switch do
 * nothing.
 */
class NavigateModule(private val listener: NavigateListener?) : BaseJsModule() {

    /**
     * Only one rule runs, in this order of priority: a non-empty mark, then a positive delta, then
     * a non-empty url, otherwise only the current activity closes. finishCount records how many
     * pages were closed so the page that becomes visible can be located at the end.
     */
    @JSBridgeMethod
    fun navigateBack(params: JBMap, successCallback: JBCallback, failCallback: JBCallback) {
        val url = params.getString("url")
        val mark = params.getString("mark")
        val delta = params.getInt("delta")
        var finishCount = 0

        if (mark != null && mark.isNotEmpty()) {
            val finishList = ArrayList<Activity>()
            // Walks from the top of the stack downward. Only JsBridgeActivity entries are
            // collected; other activities are skipped and stay open. If no page carries the mark,
            // every JsBridgeActivity on the stack is finished.
            for (index in AppManger.getSize() - 1 downTo 0) {
                val activity = AppManger.getActivity(index)

                if (activity is JsBridgeActivity) {
                    if (mark == activity.navigateBean.mark) {
                        break
                    } else {
                        finishList.add(activity)
                    }
                }

            }
            finishCount = finishList.size

            finishList.forEach {
                it.finish()
            }
        } else if (delta > 0) {
            // 回退 delta page
            if (delta >= AppManger.getSize()) {
                // sumCount < delta,就把所有的页面关了
                // 避免一些情况出现  超过栈底
                for (index in AppManger.getSize() - 1 downTo 1) {
                    // Indices stop at 1, so the bottom activity at index 0 always stays. For
                    // example, with 3 activities and delta 5, indices 2 and 1 close and
                    // finishCount becomes 2.
                    val activity = AppManger.getActivity(index)
                    if (activity != null) {
                        finishCount++
                        activity.finish()
                    }
                }
            } else {
                // 从栈顶开始算
                for (index in 1..delta) {
                    // With 5 activities and delta 2, and getSize() still reporting 5 during the
                    // loop, positions 4 and 3 are finished.
                    val activity = AppManger.getActivity(AppManger.getSize() - index)
                    if (activity != null) {
                        finishCount++
                        activity.finish()
                    }
                }
            }


        } else if (url != null && url.isNotEmpty()) {

            val finishList = ArrayList<Activity>()
            // 回退到指定页面
            for (index in AppManger.getSize() - 1 downTo 0) {
                val activity = AppManger.getActivity(index)

                if (activity is JsBridgeActivity) {
                    // A page matches when its stored url begins with the requested url, so a short
                    // prefix stops at the first page whose url extends it.
                    if (activity.navigateBean.url!!.startsWith(url)) {
                        break
                    } else {
                        finishList.add(activity)
                    }
                }
            }
            // If every tracked activity was collected (no match, and all are JsBridgeActivity),
            // nothing closes, so an unknown url never empties the stack.
            if (finishList.size == AppManger.getSize()) {
                finishList.clear()
            }
            finishCount = finishList.size

            finishList.forEach {
                it.finish()
            }

        } else {
            // With no mark, delta or url, only the page that called the bridge closes.
            activity.finish()
            finishCount = 1
        }


        // The page just below the closed ones receives the caller's params string as its lifecycle
        // module's resumeParams. For example, 5 activities and finishCount 2 give index 2. The as?
        // cast and safe calls leave everything untouched when that page is not a JsBridgeActivity
        // or has no web view.
        if (AppManger.getSize() > finishCount) {
            val activity: JsBridgeActivity? =
                AppManger.getActivity(AppManger.getSize() - finishCount - 1) as? JsBridgeActivity
            val lifeCycleModule =
                activity?.mFragment?.webView?.lifeCycleModule
            lifeCycleModule?.resumeParams = params.getString("params")
        }
    }

    /**
     * The checks below run in order and the first one that applies returns. A missing url fails;
     * then SystemUtils.openTaobao may claim the url; then the upc path opens qrcodeClazz; then the
     * two photo contexts open cameraClazz; anything else goes to listener.navigateTo. In each
     * handled branch, replace == 1 also finishes the current activity.
     */
    @JSBridgeMethod
    fun navigateTo(params: JBMap, successCallback: JBCallback, failCallback: JBCallback) {

        val bean = NavigateBean()
        bean.url = params.getString("url")
        Log.e("qzx", "navigateTo, params = ${params.toString()}")
        bean.replace = params.getInt("replace")
        bean.direction = params.getString("direction") ?: ""

        //是否开启物理返回
        if (params.hasKey("supportPhysicsBack")) {
            // Only overwritten when the key is present; otherwise NavigateBean's own default
            // stands.
            bean.supportPhysicsBack = params.getInt("supportPhysicsBack")
        }

        // direction and mark fall back to an empty string when absent.
        bean.mark = params.getString("mark") ?: ""

        // Here barConfig arrives as a nested map, while reLaunch expects it as a JSON string. Each
        // flag is copied only when present, but navColor is always assigned, possibly as null.
        if (params.getJBMap("barConfig") != null) {
            val barConfig = params.getJBMap("barConfig")
            if (barConfig.hasKey("immersion")) {
                bean.immersion = barConfig.getInt("immersion")
            }
            if (barConfig.hasKey("hidden")) {
                bean.hidden = barConfig.getInt("hidden")
            }
            if (barConfig.hasKey("alpha")) {
                bean.alpha = barConfig.getDouble("alpha").toFloat()
            }
            bean.navColor = barConfig.getString("navColor")
        }

        if (bean.url == null) {
            responseError(failCallback)
            return
        }

        // 跳转淘宝 页面
        if (SystemUtils.openTaobao(context, bean.url!!)) {
            if (bean.replace == 1) {
                activity.finish()
            }
            return
        }

        if (!TextUtils.isEmpty(bean.url) &&
            bean.url!!.contains("food/upc_discern")
        ) {
            val intent = Intent(activity, qrcodeClazz)
            activity.startActivity(intent)
            // The transition animation is applied after startActivity, using the requested
            // direction.
            ActivityAnimUtils.setOverridePendingTransition(activity, bean.direction)
            if (bean.replace == 1) {
                activity.finish()
            }
            return
        }

        if (params.hasKey("context") &&
            ("food_takePhoto" == params.getString("context")
                    || "nutrition_takePhoto" == params.getString("context"))
        ) {
            Log.e("qzx", "context = ${params.getString("context")}")
            val intent = Intent(activity, cameraClazz)
            // The camera screen receives the whole bean plus the context value as viewType, which
            // separates the two photo modes.
            intent.putExtra("bean", bean)
            intent.putExtra("viewType", params.getString("context"))
            activity.startActivity(intent)
            ActivityAnimUtils.setOverridePendingTransition(activity, bean.direction)
            if (bean.replace == 1) {
                activity.finish()
            }
            return
        }


        listener?.navigateTo(activity, bean)

    }

    /**
     * A missing url fails before anything else. barConfig is read as JSON text. The bean then goes
     * to listener.navigateAndClear, and success is reported after that call returns.
     */
    @JSBridgeMethod
    fun reLaunch(params: JBMap, successCallback: JBCallback, failCallback: JBCallback) {
        val url = params.getString("url")
        if (url == null) {
            responseError(failCallback)
            return
        }

        val bean = NavigateBean()
        val barConfigString = params.getString("barConfig")
        if (barConfigString != null) {
            val barConfig = JsonParser().parse(barConfigString).asJsonObject
            if (barConfig.has("immersion")) {
                bean.immersion = barConfig["immersion"].asInt
            }
            if (barConfig.has("hidden")) {
                bean.hidden = barConfig["hidden"].asInt
            }
            if (barConfig.has("navColor")) {
                bean.navColor = barConfig["navColor"].asString
            }
            if (barConfig.has("alpha")) {
                bean.alpha = barConfig["alpha"].asFloat
            }

        }
        bean.url = url

        listener?.navigateAndClear(activity, bean)
        responseSuccess(successCallback)
    }

    @JSBridgeMethod
    fun exitApp(params: JBMap, successCallback: JBCallback, failCallback: JBCallback) {
        AppManger.appExit()
    }

    @JSBridgeMethod
    fun hidePreloadingPage(params: JBMap, successCallback: JBCallback, failCallback: JBCallback) {
        // A missing mark calls failCallback with no data; otherwise PreloadHelper hides the
        // loading view registered under that mark.
        val mark = params.getString("mark")
        if (mark == null) {
            failCallback.apply()
            return
        }
        PreloadHelper.hideLoadView(context, mark)

    }

    @JSBridgeMethod
    fun showPreloadingPage(params: JBMap, successCallback: JBCallback, failCallback: JBCallback) {
        // Mirrors hidePreloadingPage: a missing mark fails, otherwise the loading view for that
        // mark is shown.
        val mark = params.getString("mark")
        if (mark == null) {
            failCallback.apply()
            return
        }
        PreloadHelper.showLoadView(context, mark)

    }

    /**
     * Screen classes supplied by the host app. navigateTo starts them, so they must be assigned
     * before the matching urls or contexts arrive.
     */
    companion object {
        var cameraClazz: Class<Activity>? = null
        var qrcodeClazz: Class<Activity>? = null
    }
}

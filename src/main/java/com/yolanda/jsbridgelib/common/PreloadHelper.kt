/*
 * Keeps HtmlMask overlays keyed by mark. loadPreloadView records each mark's URL. showLoadView
 * creates or reuses a mask bound to the calling context, and hideLoadView hides a mask only for
 * that same context.
 */
package com.yolanda.jsbridgelib.common

import android.app.Activity
import android.content.Context
import com.yolanda.jsbridgelib.bean.PreloadPage
import com.yolanda.jsbridgelib.ui.HtmlMask

/**
 * 存储预加载模板
 */
object PreloadHelper {

    var preload: HashMap<String, HtmlMask> = HashMap()

    private var pathData: HashMap<String, String> = HashMap()

    fun destroy() {
        preload.forEach {
            it.value.destroy()
        }
        preload.clear()
        pathData.clear()
    }

    fun hideLoadView(context: Context, key: String) {
        if (!preload.containsKey(key)) return
        if (preload[key]?.mContext != context) return
        preload[key]?.hide()
    }

    fun loadPreloadView(data: List<PreloadPage>?) {
        destroy()
        data?.forEach {
            // If a mark appears twice, the later URL replaces the earlier one.
            pathData[it.mark] = it.url
        }
    }

    fun showLoadView(context: Context, key: String) {
        // Marks that loadPreloadView never registered are ignored.
        if (!pathData.containsKey(key)) return
        if (!preload.containsKey(key)) {
            HtmlMask(context as Activity, pathData[key]).apply {
                show()
                preload[key] = this
            }
            return
        }
        // A mask built for another context is removed from the map without destroy() and replaced
        // by a new one for this context.
        if (preload[key]?.mContext != context) {
            preload.remove(key)
            HtmlMask(context as Activity, pathData[key]).apply {
                show()
                preload[key] = this
            }
            return
        }
        preload[key]?.show()
    }
}

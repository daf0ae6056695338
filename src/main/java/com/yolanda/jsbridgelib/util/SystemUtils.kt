/*
 * Stateless helpers over system services and intents: opening a link in the TAOBAO_PACKAGE app,
 * clipboard text, the dialer, the package name and the status bar height, all worked from the
 * given Context.
 */
package com.yolanda.jsbridgelib.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri

object SystemUtils {

    private const val TAOBAO_PACKAGE = "com.taobao.taobao"

    /**
     * 淘宝链接交给淘宝客户端打开，未安装时返回false
     */
    fun openTaobao(context: Context, url: String): Boolean {
        if (!url.startsWith("taobao://") && !url.contains("taobao.com")) return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url.replaceFirst(Regex("^https?://"), "taobao://")))
        intent.setPackage(TAOBAO_PACKAGE)
        // Outside an Activity, starting an activity needs a new task.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent.resolveActivity(context.packageManager) == null) return false
        context.startActivity(intent)
        return true
    }

    fun getAppPackage(context: Context): String {
        return context.packageName
    }

    /**
     * 复制到剪贴板
     */
    fun copy(context: Context, data: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", data))
    }

    /**
     * 读取剪贴板文本，没有时为空串
     */
    fun paste(context: Context): String {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip ?: return ""
        if (clip.itemCount == 0) return ""
        // coerceToText turns non-text items into text; a null result also gives the empty string.
        return clip.getItemAt(0).coerceToText(context)?.toString() ?: ""
    }

    /**
     * 打开拨号界面
     */
    fun callPhone(activity: Activity, phone: String) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
        activity.startActivity(intent)
    }

    fun getStatusBarHeight(context: Context): Int {
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the platform has no such dimension, and the height is then
        // 0.
        return if (resId > 0) context.resources.getDimensionPixelSize(resId) else 0
    }
}

/*
 * Shows an H5 page in a transparent overlay window added to the activity's WindowManager. The
 * window is created hidden, and show and hide toggle it. They resume or pause the web view and
 * keep showing in step, so repeated calls do nothing. The window's back event hides it while
 * mSupportBack is true. destroy clears showing and destroys the web view.
 */
package com.yolanda.jsbridgelib.ui

import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebSettings

import com.yolanda.jsbridgelib.R
import com.yolanda.jsbridgelib.base.CustomWebView
import com.yolanda.jsbridgelib.util.H5Utils
import com.yolanda.jsbridgelib.weight.WindowLayout

/**
 * 功能描述  H5悬浮窗
 */
class HtmlMask(private val mActivity: Activity, val url:String?){

    private lateinit var rootView:View
    lateinit var webView: CustomWebView
    private var mUrl:String?=null
    private var mSupportBack=true
    var showing:Boolean=false

    init {
        // mContext is a getter over mActivity, which the constructor has already set, so reading
        // it in init works although it is declared below.
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        rootView=inflater.inflate(R.layout.jsbridge_window_web,null,false)

        (rootView as WindowLayout).setBackListener {
            onBackPress()
        }
        val maskWebView = rootView.findViewById<CustomWebView>(R.id.mWebView)
        // Both the color and the background alpha are cleared so the page shows over the activity.
        maskWebView.setBackgroundColor(0)
        maskWebView.background.alpha = 0
        webView = maskWebView


        val params = WindowManager.LayoutParams()
        params.width= ViewGroup.LayoutParams.MATCH_PARENT
        params.format= PixelFormat.RGBA_8888
        params.gravity = Gravity.START or Gravity.TOP
        params.flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN



        load(url)


        rootView.visibility =View.GONE
        mActivity.windowManager.addView(rootView,params)
    }

    private fun load(url: String?) {
        if (url==null) return
        // A url that starts with the last loaded one is skipped; for example, after loading a/b,
        // a/b?x=1 is not reloaded.
        if (mUrl!=null && url.startsWith(mUrl!!)) return   //如果url没有操作底层网址，则不进行加载

        mUrl = url
        webView = rootView.findViewById(R.id.mWebView)
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webView.loadUrl(H5Utils.getJsUrl(mUrl))
    }

    private fun onBackPress() {
        if (mSupportBack){
            hide()
        }
    }

    val mContext: Context
        get() = mActivity

    fun destroy(){
        showing=false
        webView.destroy()
    }
    fun hide(){
        if (!showing) return
        webView.onLifecyclePause()
        rootView.visibility=View.GONE
        showing=false
    }

    fun show(){
        if (showing) return
        webView.onLifecycleResume()
        rootView.visibility=View.VISIBLE
        showing=true
    }

}

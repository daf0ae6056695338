/*
 * A fragment that shows a CustomWebView and loads the page described by a NavigateBean passed in
 * its arguments Bundle. newInstance stores the bean under "bean". initView reads it back and looks
 * up the web view, and initData depends on both being set. Navigation requests from the web view
 * go through NavigateListener to JsBridgeActivity, and lifecycle calls and activity results are
 * passed on to the web view.
 */
package com.yolanda.jsbridgelib.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.yolanda.jsbridgelib.R
import com.yolanda.jsbridgelib.base.BaseFragment
import com.yolanda.jsbridgelib.base.CustomWebView
import com.yolanda.jsbridgelib.bean.NavigateBean
import com.yolanda.jsbridgelib.jsbridge.QNJsbridge
import com.yolanda.jsbridgelib.module.listener.NavigateListener
import com.yolanda.jsbridgelib.ui.JsBridgeActivity

class JsBridgeFragment : BaseFragment(), NavigateListener {

    lateinit var webView: CustomWebView

    var jsBridge: QNJsbridge? = null

    var navigateBean: NavigateBean? = null


    companion object {
        /**
         * Fills only the bean's url field before putting the bean in the arguments.
         */
        fun newInstance(url: String): JsBridgeFragment {
            val navigateBean = NavigateBean()
            navigateBean.url = url
            val fragment = JsBridgeFragment()

            val bundle = Bundle()
            bundle.putParcelable("bean", navigateBean)

            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.jsbridge_fragment_web
    }

    /**
     * Loads nothing when navigateBean or its jsUrl is null.
     */
    override fun initData() {
        navigateBean?.jsUrl?.let {
            webView.loadUrl(it)
        }
    }

    override fun initView() {
        // The key must match the one used in newInstance.
        navigateBean = arguments?.getParcelable("bean")

        webView = findViewById(R.id.mWebView) as CustomWebView
        webView.setNavigateListener(this)

    }

    override fun navigateTo(activity: Activity, bean: NavigateBean) {
        JsBridgeActivity.startAction(activity, bean)
    }

    override fun navigateAndClear(activity: Activity, bean: NavigateBean) {
        JsBridgeActivity.startClearAction(activity, bean)
    }

    override fun onDestroy() {
        super.onDestroy()
        // webView is lateinit, so this assumes initView has already run.
        webView.destroy()
    }

    override fun onResume() {
        super.onResume()
        webView.onLifecycleResume()
    }

    override fun onPause() {
        super.onPause()
        webView.onLifecyclePause()
    }


    /**
     * Not a Fragment override: the hosting activity has to call it to pass results to the web
     * view.
     */
    fun onActivityResultF(requestCode: Int, resultCode: Int, data: Intent?) {
        webView.onActivityResult(requestCode, resultCode, data)
    }


}

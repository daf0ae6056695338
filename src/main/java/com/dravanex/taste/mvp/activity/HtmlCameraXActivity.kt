/*
 * Stacks a JsBridgeFragment, loaded from the NavigateBean's jsUrl, and a CameraFragment in one
 * container, and onViewTypeChange toggles which one is visible. navigateBean and titleBarView are
 * lateinit and set in initView. initData, setStatusBar, onBackPressed and setBack all read
 * navigateBean, so they must run after initView. Navigation the page requests arrives through
 * NavigateListener and goes to the companion's helpers, which open JsBridgeActivity rather than
 * this class.
 */
package com.dravanex.taste.mvp.activity

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Button

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.dravanex.taste.R
import com.dravanex.taste.mvp.fragment.CameraFragment
import com.yolanda.jsbridgelib.base.BaseJsActivity
import com.yolanda.jsbridgelib.bean.NavigateBean
import com.yolanda.jsbridgelib.module.listener.NavigateListener
import com.yolanda.jsbridgelib.ui.JsBridgeActivity
import com.yolanda.jsbridgelib.ui.fragment.JsBridgeFragment
import com.yolanda.jsbridgelib.util.ActivityAnimUtils
import com.yolanda.jsbridgelib.util.PermissionUtils
import com.yolanda.jsbridgelib.util.StatusBarUtils
import com.yolanda.jsbridgelib.weight.TitleBarView

/**
 *  在同一页面中承载H5页面和拍照页面，按viewType切换显示
 */
class HtmlCameraXActivity : BaseJsActivity(), NavigateListener {
    lateinit var mJsFragment: JsBridgeFragment
    /**
     * Created on first access in initData. The same instance is then hidden or shown for the
     * activity's lifetime.
     */
    val mCameraFragment: CameraFragment by lazy { CameraFragment() }
    lateinit var navigateBean: NavigateBean
    lateinit var titleBarView: TitleBarView

    companion object {
        /**
         * Wraps a bare URL in a default NavigateBean and delegates to the bean overload.
         */
        fun startAction(activity: Activity, url: String) {
            val navigateBean = NavigateBean()
            navigateBean.url = url
            startAction(activity, navigateBean)
        }

        /**
         * Works like startAction, but CLEAR_TASK together with NEW_TASK empties the existing task,
         * so the new JsBridgeActivity becomes its root.
         */
        fun startClearAction(activity: Activity, navigateBean: NavigateBean = NavigateBean()) {
            val intent = Intent(activity, JsBridgeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("bean", navigateBean)
            activity.startActivity(intent)
            // Runs right after startActivity so the transition chosen by direction applies to this
            // launch.
            ActivityAnimUtils.setOverridePendingTransition(activity, navigateBean.direction)
            // A replace value of 1 finishes the caller so the new page takes its place. Any other
            // value leaves the caller on the back stack.
            if (navigateBean.replace == 1) activity.finish()
        }

        fun startAction(activity: Activity, navigateBean: NavigateBean = NavigateBean()) {
            val intent = Intent(activity, JsBridgeActivity::class.java)
            intent.putExtra("bean", navigateBean)
            activity.startActivity(intent)
            ActivityAnimUtils.setOverridePendingTransition(activity, navigateBean.direction)
            if (navigateBean.replace == 1) activity.finish()
        }

        const val MODE_NUTRITION = "nutrition"
        const val MODE_FOOD = "food"
    }

    override fun navigateTo(activity: Activity, bean: NavigateBean) {
        Companion.startAction(activity, bean)
    }

    override fun navigateAndClear(activity: Activity, bean: NavigateBean) {
        Companion.startClearAction(activity, bean)
    }


    override fun getLayoutId(): Int {
        return R.layout.jsbridge_activity_web
    }

    override fun initView() {
        titleBarView = findViewById(com.dravanex.taste.R.id.mTitleBarView)
        // Falls back to a default bean when the intent has no "bean" extra, so navigateBean is
        // always initialised once this line runs.
        navigateBean = intent.getParcelableExtra<NavigateBean>("bean") ?: NavigateBean()
        // The safe call skips this step when the layout has no test button.
        findViewById<Button>(com.dravanex.taste.R.id.testBtn)?.visibility = View.GONE
    }

    override fun initData() {

        val fragmentManager: FragmentManager = supportFragmentManager
        mJsFragment = JsBridgeFragment.newInstance(navigateBean.jsUrl)
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()

        // Both fragments go into the same container in one transaction. onViewTypeChange then
        // decides which one is visible.
        fragmentTransaction.add(com.dravanex.taste.R.id.mFrameLayout, mJsFragment)
        fragmentTransaction.add(com.dravanex.taste.R.id.mFrameLayout, mCameraFragment)
        fragmentTransaction.commit()
        // This is null when the intent lacks the extra, and onViewTypeChange then shows the
        // camera.
        val contextStr = intent.getStringExtra("viewType")
        Log.e("qzx", "contextStr = $contextStr")
        onViewTypeChange(contextStr)


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results to the H5 fragment, which initData must already have created.
        mJsFragment.onActivityResultF(requestCode,resultCode,data)
    }

    override fun onBackPressed() {
        // A back press is acted on only when supportPhysicsBack is 1; otherwise it is ignored.
        // setBack can change this value while the activity runs.
        if (navigateBean.supportPhysicsBack == 1) {
            super.onBackPressed()
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // PermissionUtils receives the result after the default handling has run.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }


    fun onViewTypeChange(viewType: String?) {

        Log.e("qzx", "onViewTypeChangem viewType = $viewType")
        val fragmentManager: FragmentManager = supportFragmentManager
        // Each call builds and commits its own transaction, so repeated calls apply in order.
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        // Only "webView" shows the H5 fragment. Every other value, including null and
        // "food_takePhoto", hides it and shows the camera.
        if (viewType == "webView") {
            Log.e("qzx", "onViewTypeChangem viewType = 1")
            fragmentTransaction.hide(mCameraFragment)
            fragmentTransaction.show(mJsFragment)
        } else if (viewType == "food_takePhoto") {
            Log.e("qzx", "onViewTypeChangem viewType = 2")
            fragmentTransaction.hide(mJsFragment)
            fragmentTransaction.show(mCameraFragment)
        } else if (viewType == "food_takePhoto") {
            Log.e("qzx", "onViewTypeChangem viewType = 3")
            fragmentTransaction.hide(mJsFragment)
            fragmentTransaction.show(mCameraFragment)
        } else {
            Log.e("qzx", "onViewTypeChangem viewType = 4")
            fragmentTransaction.hide(mJsFragment)
            fragmentTransaction.show(mCameraFragment)
        }
        // commit only schedules the transaction, so the visibility change happens when the
        // fragment manager executes it, not before this method returns.
        fragmentTransaction.commit()

    }

    override fun setStatusBar() {
        // Styles the status bar from navigateBean and titleBarView, so both must already be set by
        // initView.
        StatusBarUtils.customizedStatusBar(
            this,
            navigateBean,
            titleBarView
        )
    }

    fun setBack(support :Int) {
        // Updates the bean held by this activity, so the next onBackPressed uses the new value.
        navigateBean.supportPhysicsBack = support
    }
}

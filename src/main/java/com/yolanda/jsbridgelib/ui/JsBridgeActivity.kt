/*
 * Hosts a JsBridgeFragment for the page in the NavigateBean passed as the "bean" extra, under a
 * shared title bar. initData and setStatusBar need initView to have run first, since they read
 * navigateBean and titleBarView, which it sets. The companion starters put the bean in the intent
 * and apply its direction transition. They finish the caller when replace is 1, and
 * startClearAction also clears the task. Activity and permission results are forwarded to the
 * fragment and PermissionUtils.
 */
package com.yolanda.jsbridgelib.ui

import android.app.Activity
import android.content.Intent
import android.widget.Button

import com.yolanda.jsbridgelib.R
import com.yolanda.jsbridgelib.base.BaseJsActivity
import com.yolanda.jsbridgelib.bean.NavigateBean
import com.yolanda.jsbridgelib.module.listener.NavigateListener
import com.yolanda.jsbridgelib.ui.fragment.JsBridgeFragment
import com.yolanda.jsbridgelib.util.ActivityAnimUtils
import com.yolanda.jsbridgelib.util.PermissionUtils
import com.yolanda.jsbridgelib.util.StatusBarUtils
import com.yolanda.jsbridgelib.weight.TitleBarView

/**
 * 功能描述  入口activity，包含统一的标题栏
 *
 */
open class JsBridgeActivity : BaseJsActivity(), NavigateListener {
    lateinit var mFragment: JsBridgeFragment
     lateinit var titleBarView:TitleBarView
     lateinit var navigateBean: NavigateBean

    override fun getLayoutId(): Int {
        return R.layout.jsbridge_activity_web
    }

    override fun initData() {
        mFragment = JsBridgeFragment.newInstance(navigateBean.jsUrl)
        supportFragmentManager.beginTransaction().add(R.id.mFrameLayout, mFragment).commit()
    }

    override fun initView() {
        titleBarView = findViewById(R.id.mTitleBarView)
        // The bean extra is required: if it is missing, !! throws here.
        navigateBean = intent?.getParcelableExtra<NavigateBean>("bean")!!
        val testBtn = findViewById<Button>(R.id.testBtn)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on to the fragment after the default handling.
        mFragment.onActivityResultF(requestCode,resultCode,data)

    }

    companion object {
        fun startAction(activity: Activity, url:String){
            val bean= NavigateBean()
            bean.url= url
            startAction(activity,bean)
        }

        /**
         * 清空activity堆栈并跳转
         */
        fun startClearAction(activity: Activity, navigateBean: NavigateBean=NavigateBean()) {
            val intent = Intent(activity, JsBridgeActivity::class.java)
            // CLEAR_TASK only takes effect together with NEW_TASK, so both are added to start a
            // fresh task with this activity at its root.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("bean", navigateBean)
            activity.startActivity(intent)
            ActivityAnimUtils.setOverridePendingTransition(activity,navigateBean.direction)
            // replace equal to 1 finishes the caller so the new page takes its place; any other
            // value keeps it on the stack.
            if (navigateBean.replace==1){
                activity.finish()
            }

        }



        /**
         * 跳转到指定的activity
         */
        fun startAction(activity: Activity, navigateBean: NavigateBean=NavigateBean()) {
            val intent = Intent(activity, JsBridgeActivity::class.java)
            intent.putExtra("bean", navigateBean)
            activity.startActivity(intent)
            ActivityAnimUtils.setOverridePendingTransition(activity,navigateBean.direction)

            if (navigateBean.replace==1){
                activity.finish()
            }
        }


    }

    /**
     * Both NavigateListener calls ignore this instance and start from the given activity.
     */
    override fun navigateAndClear(activity: Activity, bean: NavigateBean) {
        startClearAction(activity,bean)
    }
    override fun navigateTo(activity: Activity, bean: NavigateBean) {
        startAction(activity, bean)
    }

    override fun onBackPressed() {
        // Physical back is ignored unless the bean's supportPhysicsBack is 1; setBack changes it
        // at runtime.
        if (navigateBean.supportPhysicsBack==1){
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionUtils.onRequestPermissionsResult(this,requestCode,permissions,grantResults)
    }
    open fun setBack(support:Int){
        navigateBean.supportPhysicsBack=support
    }

    override fun setStatusBar() {
        StatusBarUtils.customizedStatusBar(this,navigateBean,titleBarView)
    }
}

/*
 * Base activity that sets the layout from getLayoutId, passes itself to AppManger.addActivity,
 * then calls initView, initData and setStatusBar in that order. On destroy it calls
 * AppManger.finishActivity before super.
 */
package com.yolanda.jsbridgelib.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.yolanda.jsbridgelib.util.AppManger

abstract class BaseJsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        AppManger.addActivity(this)
        initView()
        initData()
        setStatusBar()
    }

    /**
     * Runs last in onCreate, after the views and data are set up; it is empty unless a subclass
     * overrides it.
     */
    open fun setStatusBar() {

    }

    override fun onDestroy() {
        AppManger.finishActivity(this)
        super.onDestroy()
    }

    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun initData()

}

/*
 * Inflates the layout from getLayoutId into a kept root view, then, once the view exists, calls
 * initView before initData so subclasses find their views before loading data.
 */
package com.yolanda.jsbridgelib.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    private var rootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(getLayoutId(), container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
    }

    /**
     * Returns null before onCreateView has run, since rootView is unset then.
     */
    fun findViewById(id: Int): View? {
        return rootView?.findViewById(id)
    }

    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun initData()
}

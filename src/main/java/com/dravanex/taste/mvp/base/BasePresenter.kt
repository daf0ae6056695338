/*
 * Presenters reach their view through a lazily created weak reference; once detachView clears it,
 * view and context return null and isViewDetach is true.
 */
package com.dravanex.taste.mvp.base

import android.content.Context
import java.lang.ref.WeakReference

open class BasePresenter<V : BaseView>(private val mView: V) {
    open val viewRef: WeakReference<V> by lazy { WeakReference(mView) }

    open fun detachView() {
        viewRef.clear()
    }

    val context: Context?
        get() = view?.mContext

    open val view: V?
        get() = viewRef.get()

    val isViewDetach: Boolean
        get() = view == null
}

/*
 * Views implement this to hand their Context to presenters through BasePresenter.context.
 */
package com.dravanex.taste.mvp.base

import android.content.Context

interface BaseView {
    val mContext: Context
}

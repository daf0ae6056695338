/*
 * Camera screen contract: exposes its PreviewView and can finish the activity.
 */
package com.dravanex.taste.mvp.view

import androidx.camera.view.PreviewView
import com.dravanex.taste.mvp.base.BaseView

interface HtmlCameraXView : BaseView {
    fun finishActivity()
    val previewView: PreviewView
}

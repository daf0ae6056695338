/*
 * Update callbacks: download progress per h5UpdateVersion, upgrade outcome, and a request to show
 * the app market.
 */
package com.dravanex.taste.mvp.view

import com.dravanex.taste.mvp.base.BaseView

interface UpdateView : BaseView {
    fun onDownloadProgress(progress: Int, h5UpdateVersion: String)
    fun onUpgradeSuccess()
    fun onUpgradeFailure()
    fun onShowAppMarket()
}

/*
 * Shows an update dialog built from OnCheckNewVersionBean and drives it through four panels:
 * details, progress, success and failure. initData picks the app update or, failing that, the html
 * update. It also fills the tip, download URL and close rule, then shows the details panel.
 * Pressing the update button switches to progress and hands the download to UpdatePresenterImpl.
 * The presenter calls back into this dialog as its UpdateView. onDownloadProgress starts the
 * upgrade at 100%, and onUpgradeSuccess or onUpgradeFailure then swap panels. All panel changes
 * from those callbacks are posted to the main looper.
 */
package com.yolanda.kitchen.system.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravanex.qnble.utils.QNLogUtils
import com.dravanex.taste.R
import com.dravanex.taste.eventbus.EventBusHelper
import com.dravanex.taste.mvp.presenter.UpdatePresenterImpl
import com.dravanex.taste.mvp.view.UpdateView
import com.dravanex.taste.update.UpdateDetailsAdapter
import com.dravanex.taste.update.bean.OnCheckNewVersionBean
import com.yolanda.health.qnbaselibrary.utils.QNSizeUtils

/**
 * 更新弹框
 */
class UpdateDialog(
    context: Context,
    val data: OnCheckNewVersionBean, //提供更新信息
    val themeColor:Int = Color.parseColor("#FEAF2E") //主题色，采用默认值也行
) : Dialog(context, R.style.pickerLoadingDialog), UpdateView {

    /**
     * True only when the chosen version's mustLevelup is 0. It shows the close icon and keeps a
     * cancel button during download; otherwise the update cannot be dismissed from these controls.
     */
    private var mIsShowClose = false
    /**
     * Created on first use with this dialog as its view. Its hasCancel flag is set to true
     * whenever the user closes or cancels.
     */
    private val mPresenter: UpdatePresenterImpl by lazy { UpdatePresenterImpl(this) }
    /**
     * Bound to the main looper, so posted UI work runs on the main thread whichever thread the
     * presenter calls back on.
     */
    private val mHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private var mShowUpdateTip = ""
    private var mDownloadUrl = ""

    /**
     * The app update wins over the html update. If neither flag is true, the fields keep their
     * defaults: no close icon, an empty tip and an empty URL.
     */
    private fun initData() {
        //App 需要更新
        if (data?.isNeedUpdateApp == true) {
            // For example, mustLevelup 0 makes the dialog closable, while 1 hides the close icon.
            mIsShowClose = (data.latestAppVersion.mustLevelup == 0)
            mShowUpdateTip = data.latestAppVersion.tips
            // A null app download URL becomes an empty string before it reaches the presenter.
            mDownloadUrl = data.latestAppVersion.downloadUrl ?: ""
        }else if (data?.isNeedUpdateHtml == true) {
            mIsShowClose = (data.latestHtmlVersion.mustLevelup == 0)
            mShowUpdateTip = data.latestHtmlVersion.tips
            mDownloadUrl = data.latestHtmlVersion.downloadUrl
        }
        val updateCloseIv = findViewById<ImageView>(R.id.updateCloseIv)
        updateCloseIv.visibility = if (mIsShowClose) View.VISIBLE else View.GONE
        updateCloseIv.setOnClickListener {
            mPresenter.hasCancel = true
            dismiss()
        }
        // The html versionNumber is passed even when the app branch was chosen.
        showUpdateTipView(mShowUpdateTip, mDownloadUrl, data.latestHtmlVersion.versionNumber)
    }

    /**
     * cornerRadius is given in dp and converted here; strokeWidth is passed through as pixels. Any
     * failure, such as a bad colour resource, is swallowed and leaves the previous background.
     */
    private fun setViewBackground(
        view: View,
        fillColorResId: Int,
        cornerRadius: Float,
        strokeWidth: Int,
        strokeColorResId: Int
    ) {
        try {
            val shape = GradientDrawable()
            shape.setColor(ContextCompat.getColor(context, fillColorResId))
            // For example, 20f is converted from dp to pixels for the current screen density.
            shape.cornerRadius = QNSizeUtils.dp2px(cornerRadius).toFloat()
            shape.setStroke(strokeWidth, ContextCompat.getColor(context, strokeColorResId))
            view.background = shape
        } catch (e: Exception) {
        }
    }

    /**
     * Resets the dialog to the details panel and fills the detail list. It then arms the update
     * button to start the download.
     */
    private fun showUpdateTipView(
        showUpdateTip: String,
        downloadUrl: String,
        h5UpdateVersion: String
    ) {
        findViewById<LinearLayout>(R.id.updateDetailLl).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.updateProgressRl).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.updateSuccRl).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.updateFailRl).visibility = View.GONE
        // Each newline-separated part becomes one row, so "a\nb" gives two rows. An empty tip
        // leaves the list without an adapter.
        if (showUpdateTip.isNotEmpty()) {
            val details = showUpdateTip.split("\n")
            val adapter = UpdateDetailsAdapter(details)
            findViewById<RecyclerView>(R.id.update_detail_rv).layoutManager =
                LinearLayoutManager(context)
            findViewById<RecyclerView>(R.id.update_detail_rv).adapter = adapter

        }
        val updateBtn = findViewById<TextView>(R.id.updateBtn)
        updateBtn.visibility = View.VISIBLE
        updateBtn.setTextColor(updateBtn.context.getColor(R.color.white))
        setViewBackground(findViewById<TextView>(R.id.updateBtn), R.color.MO, 20f, 0, R.color.MO)
        // The first click hides details and the close icon, shows the progress panel, and then
        // reconfigures this same button.
        updateBtn.setOnClickListener {
            findViewById<LinearLayout>(R.id.updateDetailLl).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.updateProgressRl).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.updateSuccRl).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.updateFailRl).visibility = View.GONE
            findViewById<ImageView>(R.id.updateCloseIv).visibility = View.GONE
            findViewById<TextView>(R.id.updateTipTv).text = "更新中"

            val updateBtn = findViewById<TextView>(R.id.updateBtn)
            // A closable update turns the button into an outlined cancel button. A forced update
            // makes it INVISIBLE, which keeps its layout space but leaves no way to stop.
            if (mIsShowClose) {
                updateBtn.visibility = View.VISIBLE
                updateBtn.setTextColor(updateBtn.context.getColor(R.color.MO))
                setViewBackground(
                    findViewById<TextView>(R.id.updateBtn),
                    R.color.white,
                    20f,
                    1,
                    R.color.MO
                )
                updateBtn.text = "取消"
                // This replaces the start-download listener, so a second click cancels instead of
                // starting another download.
                updateBtn.setOnClickListener {
                    mPresenter.hasCancel = true
                    dismiss()
                }
            } else {
                updateBtn.visibility = View.INVISIBLE
            }
            // isNeedUpdateApp is passed along with the URL and version number.
            mPresenter.downLoad(
                updateBtn.context,
                downloadUrl,
                h5UpdateVersion,
                data.isNeedUpdateApp
            )
        }
    }

    override val mContext: Context
        get() = context

    /**
     * The progress text and bar are posted to the main thread. startUpgrade runs directly on the
     * calling thread, once for every call that reports 100 or more.
     */
    override fun onDownloadProgress(progress: Int, h5UpdateVersion: String) {
        try {
            mHandler.post {
                findViewById<ProgressBar>(R.id.progressBar).progress = progress
                findViewById<TextView>(R.id.updateProgressTv).text =
                    String.format(context.getString(R.string.progressTip), progress)
            }
            if (progress >= 100) {
                mPresenter.startUpgrade(context, h5UpdateVersion)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Opens the store page for this app's package name and dismisses the dialog. If no activity
     * can handle the market URI, startActivity throws; the error is logged and the dialog stays
     * open.
     */
    override fun onShowAppMarket() {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=" + context.packageName)
            context.startActivity(intent)
            dismiss()
        } catch (e: Exception) {
            QNLogUtils.logAndWrite(
                UpdateDialog::class.java.simpleName,
                "跳转商城失败: ${e.localizedMessage}"
            )
            e.printStackTrace()
        }
    }

    /**
     * Shows only the failure panel and turns the button into an outlined close button.
     */
    override fun onUpgradeFailure() {
        try {
            mHandler.post {
                findViewById<LinearLayout>(R.id.updateDetailLl).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.updateProgressRl).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.updateSuccRl).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.updateFailRl).visibility = View.VISIBLE
                findViewById<TextView>(R.id.updateTipTv).text = "更新失败"

                val closeBtn = findViewById<TextView>(R.id.updateBtn)
                closeBtn.visibility = View.VISIBLE
                closeBtn.setTextColor(closeBtn.context.getColor(R.color.MO))
                setViewBackground(
                    findViewById<TextView>(R.id.updateBtn),
                    R.color.white,
                    20f,
                    1,
                    R.color.MO
                )

                closeBtn.text = "关闭"
                // Unlike the close and cancel paths, this dismiss does not set hasCancel.
                closeBtn.setOnClickListener { dismiss() }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Shows only the success panel with a filled "完成" button.
     */
    override fun onUpgradeSuccess() {
        try {
            mHandler.post {
                findViewById<LinearLayout>(R.id.updateDetailLl).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.updateProgressRl).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.updateFailRl).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.updateSuccRl).visibility = View.VISIBLE
                findViewById<TextView>(R.id.updateTipTv).text = "更新成功"

                val updateBtn = findViewById<TextView>(R.id.updateBtn)
                updateBtn.visibility = View.VISIBLE
                updateBtn.setTextColor(updateBtn.context.getColor(R.color.white))
                setViewBackground(
                    findViewById<TextView>(R.id.updateBtn),
                    R.color.MO,
                    20f,
                    0,
                    R.color.MO
                )

                updateBtn.text = "完成"
                updateBtn.setOnClickListener {
                    // Posts the reload event before dismissing, so listeners get it even as the
                    // dialog closes.
                    EventBusHelper.post("action_h5_reload")
                    dismiss()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * setContentView must come before initView and initData, since both look up views that exist
     * only in this layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_update)
        // Only touches outside the dialog are blocked from dismissing it; the back key is not
        // changed here.
        setCanceledOnTouchOutside(false)
        initWindows()
        initView()
        initData()
    }

    /**
     * Insets the dialog content by 35dp on the left and right through the decor view's padding.
     * The window attributes are written back unchanged.
     */
    private fun initWindows() {
        val margin = QNSizeUtils.dp2px(35f)
        val window = this.window
        if (window != null) {
            val decorView = window.decorView
            val lp = window.attributes
            decorView.setPadding(margin, 0, margin, 0)
            window.attributes = lp
        }
    }

    /**
     * Gives the progress bar a light rounded background with a zero-width stroke.
     */
    private fun initView() {
        setViewBackground(
            findViewById<ProgressBar>(R.id.progressBar),
            R.color.color_FFF7F7F7,
            20f,
            0,
            R.color.MO
        )
    }

}

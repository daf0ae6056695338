/*
 * Hosts the camera screen: it inflates the CameraX layout, reads the "viewType" extra from the
 * host activity's intent to pick food or nutrition mode, and wires the bottom bar to closing,
 * shooting and picking a local picture. Shooting and picking are delegated to
 * HtmlCameraXPresenterImpl, which gets this fragment as its HtmlCameraXView and reads the preview
 * surface through previewView. Order matters: onCreateView stores the inflated root in mView
 * before initView runs, because every lookup here searches that root. The presenter's onResume
 * runs only on the fragment's first onResume, and its onDestroy runs on detach.
 */
package com.dravanex.taste.mvp.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.camera.view.PreviewView
import androidx.fragment.app.Fragment

import com.dravanex.taste.R
import com.dravanex.taste.mvp.presenter.HtmlCameraXPresenterImpl
import com.dravanex.taste.mvp.view.HtmlCameraXView
import com.dravanex.taste.util.Utils
import com.yolanda.health.qnbaselibrary.toast.QNToastUtils

/**
 * 使用CameraX的拍照界面
 */
class CameraFragment : Fragment(), HtmlCameraXView {
    private lateinit var mCameraLayout: RelativeLayout
    private lateinit var mActionLayout: LinearLayout
    /**
     * Built on first access. onDetach also touches it and would create a presenter just to destroy
     * it if nothing used it earlier.
     */
    private val mPresenter: HtmlCameraXPresenterImpl by lazy {
        HtmlCameraXPresenterImpl(this)
    }
    var mView: View? = null
    /**
     * Cleared after the first onResume, so initData runs once per fragment instance, not on every
     * return to the foreground.
     */
    private var isFirstLoad = true

    /**
     * Casts the host activity, so reading this while the fragment has no activity throws; it is
     * only usable between attach and detach.
     */
    override val mContext: Context
        get() = activity as Context
    private var mCameraViewHeight = 0

    /**
     * Looked up again on each access, so it needs mView from onCreateView.
     */
    override val previewView: PreviewView
        get() = findViewById(R.id.preview)

    fun initData() {
        mPresenter.onResume()
    }

    fun initView() {
        mCameraLayout = findViewById(R.id.cameraViewLay)
        mActionLayout = findViewById(R.id.bottomActionBar)
        // A missing extra leaves type null, and type.toString() then gives "null", which falls
        // into the unknown-mode branch of checkTakePhotoMode.
        var type = activity?.intent?.getStringExtra("viewType")
        checkTakePhotoMode(type.toString())
        // The three actions are bound by child index, so reordering the bottom bar's children in
        // the layout changes which button does what.
        mActionLayout.getChildAt(0).setOnClickListener {
            activity?.finish()
        }
        mActionLayout.getChildAt(1).setOnClickListener {
            // Only accepted clicks move the timestamp: with one accepted at 5000 ms, a click at
            // 5800 ms is ignored (800 < 1000) and one at 6000 ms goes through.
            if (System.currentTimeMillis() - mLastTakePhotoClickTimestamp < 1000) {
                // 两次拍照间隔的时间不应该小于 1s
                return@setOnClickListener
            }
            mLastTakePhotoClickTimestamp = System.currentTimeMillis()
            mPresenter.takePhoto()
        }
        mActionLayout.getChildAt(2).setOnClickListener {
            mPresenter.doPickLocalPicture()
        }

    }


    /**
     * Holds "food" or "nutrition" once checkTakePhotoMode has matched a type, and "" before that.
     */
    private var curMode: String = ""


    /**
     * Only nutrition mode shows the scan frame and sizes it; food mode hides it, and an empty mode
     * leaves it untouched.
     */
    private fun initScanUI() {
        if (curMode == "food") {
            findViewById<ImageView>(R.id.nutritionScanFrameIv).visibility = View.GONE
        } else if (curMode == "nutrition") {
            findViewById<ImageView>(R.id.nutritionScanFrameIv).visibility = View.VISIBLE
            val width = Utils.getScreenPix(activity).widthPixels
            // Uses mCameraViewHeight when it is non-zero, otherwise the screen height minus
            // Utils.dp2px(activity, 130f).
            val height =
                if (mCameraViewHeight != 0) mCameraViewHeight else Utils.getScreenPix(activity).heightPixels - Utils.dp2px(
                    activity, 130f
                )
            // The frame is a fixed fraction of the area, truncated to whole pixels. For example, a
            // width of 1080 gives 797.76, which is stored as 797.
            val frame_width = width * 0.73866665f
            val frame_height = height * 0.6368715f
            val lp = findViewById<ImageView>(R.id.nutritionScanFrameIv).layoutParams
            lp.width = frame_width.toInt()
            lp.height = frame_height.toInt()

        }
    }

    private var mLastTakePhotoClickTimestamp: Long = 0L

    /**
     * 检查是营养扫描还是饮食扫描
     * food_takePhoto 饮食
     * nutrition_takePhoto 营养
     */
    fun checkTakePhotoMode(viewType: String) {
        // Only the two exact strings are accepted. Any other value, including "null", toasts,
        // finishes the activity and returns before initScanUI. initView still goes on to attach
        // the click listeners.
        when (viewType) {
            "food_takePhoto" -> {
                curMode = "food"
            }
            "nutrition_takePhoto" -> {
                curMode = "nutrition"
            }
            else -> {
                QNToastUtils.showShort("未知拍照模式")
                activity?.finish()
                return
            }
        }

        initScanUI()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreate(savedInstanceState)
        // Inflated without attaching to container, and stored in mView before initView, because
        // findViewById below reads mView.
        mView = inflater.inflate(R.layout.fragment_camerax, container, false)
        initView()
        return mView
    }

    override fun finishActivity() {
        activity?.finish()
    }

    override fun onDetach() {
        super.onDetach()
        mPresenter.onDestroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            onHidden()
        } else {
            onShow()
        }
    }

    override fun onResume() {
        super.onResume()

        // Later resumes skip initData, so the presenter's onResume is called only once.
        if (isFirstLoad) {
            initData()
            isFirstLoad = false
        }
    }

    /**
     * 切换到后台要执行的操作
     */
    fun onHidden() {}

    /**
     * 切换到前台要执行的操作
     */
    fun onShow() {
    }

    /**
     * mView!! throws if this is called before onCreateView. A missing id throws
     * IllegalArgumentException naming the id in hex. The cast to T is unchecked, so a wrong type
     * only fails where the caller uses the result.
     */
    fun <T : View> findViewById(id: Int): T {
        var view: View = mView!!.findViewById<View>(id)
                ?: throw IllegalArgumentException("view 0x" + Integer.toHexString(id) + " doesn't exist")
        return view as T
    }
}

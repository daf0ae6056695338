/*
 * Single-line text view whose long press either toggles marquee scrolling or shows the full text
 * in a popup bubble whose arrow points at the view. The isMarqueeEnable setter swaps ellipsize
 * between MARQUEE and truncateAtType, and the focus overrides report that flag instead of real
 * focus, so scrolling follows it. With clickSpecial set, touches also play QNClickAnim press
 * animations.
 */
package com.yolanda.health.qnbaselibrary.ui.tv

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.PopupWindow
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import com.yolanda.health.qnbaselibrary.R
import com.yolanda.health.qnbaselibrary.animal.QNClickAnim

/** 支持焦点的控件 */
class QNTextView : AppCompatTextView{


    var isMarqueeEnable: Boolean = false//文本是否具备滚动能力
        set(enable) {
            // Acts only on a change. The closing onWindowFocusChanged call hands the new flag to
            // super, because the override ignores its argument, so scrolling starts or stops at
            // once.
            if (field != enable){
                field = enable

                if (isMarqueeEnable){
                    ellipsize = TextUtils.TruncateAt.MARQUEE
                }else{
                    ellipsize = truncateAtType
                }

                onWindowFocusChanged(enable)
            }
        }//是否启用

    enum class LongPressType {
        MARQUEE,//跑马灯
        PPW//弹窗
    }

    var mOnLongPressListener: OnLongPressListener? = null

    interface OnLongPressListener {
        fun onLongPress(): Boolean
    }

    // 在属性初始化之前先执行一次初始化
    init {
        init()
    }

    var truncateAtType: TextUtils.TruncateAt = TextUtils.TruncateAt.MIDDLE//省略类型
        set(value) {
            if (field != value) {
                field = value
                ellipsize = value
            }
        }

    var longPressType: LongPressType = LongPressType.MARQUEE//长按操作类型
    var clickSpecial: Boolean = false//点击是否特殊
        set(value) {
            if (field != value){
                field = value
            }
        }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    //初始化
    fun init() {
        isClickable = true
        setSingleLine(true)
        ellipsize = truncateAtType

        // MARQUEE flips scrolling, while PPW stops scrolling and shows the current text in a popup
        // below the view. The listener's own result is ignored and true is always returned, so the
        // long press counts as handled.
        setOnLongClickListener { v ->
            when(longPressType){
                LongPressType.MARQUEE ->{
                    isMarqueeEnable = !isMarqueeEnable
                }
                LongPressType.PPW ->{
                    isMarqueeEnable = false
                    showTipPopupWindow(this@QNTextView, this@QNTextView.text.toString())
                }
                else -> {
                }
            }

            mOnLongPressListener?.onLongPress()

            return@setOnLongClickListener true
        }
    }

    /**
     * Reports the marquee flag instead of real input focus, so scrolling follows the flag and not
     * actual focus.
     */
    override fun isFocused(): Boolean {
        return isMarqueeEnable
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(isMarqueeEnable, direction, previouslyFocusedRect)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(isMarqueeEnable)
    }

    /**
     * The animations are extra: super still runs, so normal click and long-press handling is
     * unchanged.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (clickSpecial){
            when(event.action){
                MotionEvent.ACTION_DOWN ->{
                    QNClickAnim.startAnimDown(this)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->{
                    QNClickAnim.startAnimUp(this)
                }
            }
        }

        return super.onTouchEvent(event)
    }

    private fun autoAdjustArrowPos(pop: PopupWindow, content: View, anchor: View) {
        val img_up = content.findViewById<View>(R.id.up_arrow)!!
        val img_down = content.findViewById<View>(R.id.down_arrow)!!

        val location = IntArray(2)
        content.getLocationOnScreen(location)
        val left = location[0]

        anchor.getLocationOnScreen(location)
        // Finds the anchor's horizontal centre in content coordinates, then subtracts half the
        // arrow width to centre the arrow. For example, content left 100 and anchor left 140 with
        // width 200 give centre 140, and a 20-wide arrow gets leftMargin 130.
        val anchor_centerX = location[0] - left + anchor.getWidth() / 2
        val leftMargin = anchor_centerX - img_up.getWidth() / 2
        // The up arrow shows when the popup sits below the anchor, and the down arrow when the
        // window placed it above.
        img_up.setVisibility(if (pop.isAboveAnchor()) View.INVISIBLE else View.VISIBLE)
        img_down.setVisibility(if (pop.isAboveAnchor()) View.VISIBLE else View.INVISIBLE)
        (img_up.getLayoutParams() as RelativeLayout.LayoutParams).leftMargin = leftMargin
        (img_down.getLayoutParams() as RelativeLayout.LayoutParams).leftMargin = leftMargin
    }

    private fun showTipPopupWindow(
        anchor: View,
        tipText: String
    ): PopupWindow {
        val content = LayoutInflater.from(anchor.getContext())
            .inflate(R.layout.popuw_content_top_arrow_layout, null)
        val tv = content.findViewById<QNTextView>(R.id.tip_text)!!
        tv.isMarqueeEnable = true
        tv.text = tipText
        // Measured without limits so the window is sized to the content's natural width and
        // height.
        content.measure(
            View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED
        )
        val popupWindow =
            PopupWindow(
                content, content.measuredWidth,
                content.measuredHeight, false
            )
        content.setOnClickListener { popupWindow.dismiss() }
        // Screen positions are only valid once the content is laid out, so the arrows are placed
        // on the first layout pass and the listener then removes itself.
        content.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                autoAdjustArrowPos(popupWindow, content, anchor)
                content.getViewTreeObserver().removeGlobalOnLayoutListener(this)
            }
        })
        popupWindow.setBackgroundDrawable(ColorDrawable())
        popupWindow.setOutsideTouchable(true)
        popupWindow.setTouchable(true)
        popupWindow.setFocusable(false)
        popupWindow.setTouchInterceptor { v, event -> false }
        // Shown below the anchor; if the window ends up above it instead, isAboveAnchor lets the
        // arrow code switch arrows.
        popupWindow.showAsDropDown(anchor)
        return popupWindow
    }
}

/*
 * Replaces the one-click login page with an embedded web page and drives the login from that
 * page's script bridge. After the base class creates the page, onCreate hides the built-in body
 * and title, then fills the container with a web view loading Api.h5Url plus the login path. The
 * web page reaches this instance through the static ThirdModule.html5Listener. It can ask for the
 * masked phone number, or ask for a token, which makes this class accept the agreement and tap the
 * built-in login button. The result arrives later as an EventBus message and settles the stored
 * resolve or reject callback.
 */
package com.dravanex.taste.mvp.activity

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.gson.JsonObject
import com.mob.secverify.SecVerify
import com.mob.secverify.ui.component.LoginAdapter
import com.dravanex.jsbridge.error.H5ErrorCodeManager
import com.dravanex.taste.R
import com.dravanex.taste.api.Api
import com.dravanex.taste.eventbus.BusMsgModel
import com.dravanex.taste.jsbridge.listener.Html5Listener
import com.dravanex.taste.jsbridge.module.ThirdModule
import com.yolanda.jsbridgelib.base.CustomWebView
import com.yolanda.jsbridgelib.bean.NavigateBean
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.module.listener.NavigateListener
import com.yolanda.jsbridgelib.ui.JsBridgeActivity

import io.reactivex.Observable

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 *描述 : 一键登录的核心页面
 **/
class OneClickLoginDialog : LoginAdapter(), Html5Listener, NavigateListener {
    private var vgBody: ViewGroup? = null
    private var vgContainer: LinearLayout? = null
    private var cbAgreement: CheckBox? = null
    private var btnLogin: Button? = null
    private var tvSecurityPhone: TextView? = null
    private var self_activity: Activity? = null
    private var rlTitle: RelativeLayout? = null
    private var contentView: View? = null
    private var webView: WebView? = null

    /**
     * Set by onGetOneClickLoginToken and called from onFetchBusMsg. They are not cleared after
     * use, so every later matching event goes to the most recent pair.
     */
    private var resolveToken: JBCallback? = null
    private var rejectToken: JBCallback? = null


    /**
     * Caches the views the base class provides. The cast throws if containerView is not a
     * LinearLayout. Assigning html5Listener makes this instance the one the bridge talks to,
     * replacing any earlier one.
     */
    private fun init() {
        vgBody = bodyView
        vgContainer = containerView as LinearLayout
        self_activity = activity
        rlTitle = titlelayout
        btnLogin = loginBtn
        tvSecurityPhone = securityPhoneText
        cbAgreement = agreementCheckbox

        ThirdModule.html5Listener = this
    }

    /**
     * Only finds the web view after onCreate has inflated contentView. Before that, the null-aware
     * calls skip the listener and the page load.
     */
    private fun initOwnView() {
        // This local value shadows the webView field, which is never assigned here.
        val webView = contentView?.findViewById<CustomWebView>(R.id.mWebView)
        webView?.setNavigateListener(this@OneClickLoginDialog)
        val url: String = Api.h5Url + "/login/OneClickLogin.html"
        webView?.loadUrl(url)
    }

    /**
     * Makes the window draw behind a transparent status bar. From API 23 the flags are replaced:
     * LAYOUT_STABLE is dropped and LIGHT_STATUS_BAR is added for dark status icons.
     */
    private fun setImmTheme() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decorView: View = activity.window.decorView
            var option: Int =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView.systemUiVisibility = option
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            activity.window.statusBarColor = Color.TRANSPARENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                activity.window.decorView.systemUiVisibility = option
            }
        }
        // Needs init() to have run first, or this throws on a null container.
        vgContainer!!.fitsSystemWindows = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp: WindowManager.LayoutParams = activity.window.attributes
            // From API 28, lets content extend into the display cutout along the short edges.
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            activity.window.attributes = lp
        }
    }

    /**
     * Page navigation requests from the web view go to JsBridgeActivity. This variant uses the
     * clearing start action.
     */
    override fun navigateAndClear(activity: Activity, bean: NavigateBean) {
        JsBridgeActivity.startClearAction(activity, bean)
    }

    override fun navigateTo(activity: Activity, bean: NavigateBean) {
        JsBridgeActivity.startAction(activity, bean)
    }

    /**
     * The order matters. init fills the fields that setImmTheme and the later steps read, and the
     * layout must exist before initOwnView looks up the web view in it.
     */
    override fun onCreate() {
        super.onCreate()
        EventBus.getDefault()
            .register(this)
        init()
        setImmTheme()
        vgBody?.visibility = View.GONE
        rlTitle?.visibility = View.GONE
        // Inflated with no parent, so its size comes only from the MATCH_PARENT params passed to
        // addView.
        contentView = View.inflate(activity, R.layout.jsbridge_fragment_web, null)
        val layoutParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        vgContainer?.gravity = Gravity.CENTER
        vgContainer?.addView(contentView, layoutParams)
        initOwnView()
    }

    /**
     * Clears the static listener so the bridge no longer reaches this destroyed instance, then
     * closes the auth page.
     */
    override fun onDestroy() {
        super.onDestroy()
        ThirdModule.html5Listener = null
        SecVerify.finishOAuthPage()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread. Messages whose action is null, or that match neither action, are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFetchBusMsg(event: BusMsgModel<*>) {
        event.action?.let {
            if ("action_onekey_auth_success" == it) {
                // The message payload is handed to the page unchanged, whatever its type.
                resolveToken?.apply(event.t)
            } else if ("action_onekey_auth_err" == it) {
                // On failure the page gets an object holding only error_code, with no detail from
                // the event.
                val jsonObject = JsonObject()
                jsonObject.addProperty(
                    "error_code",
                    H5ErrorCodeManager.getImpl().ERROR_ONE_KEY_LOGIN_TOKEN_ERROR
                )
                rejectToken?.apply(jsonObject)
            }
        }

    }

    /**
     * Emits the masked number as it currently appears in the SDK's text view, once. Returns null
     * instead of an Observable when the view is missing.
     */
    override fun onGetOneClickLoginEncryptedPhone(): Observable<String>? {
        return tvSecurityPhone?.text?.toString()?.let { Observable.just(it) }
    }

    /**
     * The callbacks must be stored before the click, because the result comes back asynchronously
     * through onFetchBusMsg.
     */
    override fun onGetOneClickLoginToken(resolve: JBCallback, reject: JBCallback) {
        resolveToken = resolve
        rejectToken = reject
        cbAgreement?.isChecked = true
        // The checkbox is set first so the simulated tap happens with the agreement accepted.
        btnLogin?.performClick()
    }
}

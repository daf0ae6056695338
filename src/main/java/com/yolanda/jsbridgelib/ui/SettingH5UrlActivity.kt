/*
 * A debug screen for choosing which server address the bridge library uses, after which the app
 * relaunches. onCreate shows the address JsLibrary currently reports and registers this activity
 * as the click listener for the preset and custom buttons. Each click writes an address into
 * JsLibrary.customUrl and then calls restartApp. The only state changed here is that JsLibrary
 * field, so the activity keeps nothing of its own.
 */
package com.yolanda.jsbridgelib.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.yolanda.jsbridgelib.R
import com.yolanda.jsbridgelib.common.JsLibrary

class SettingH5UrlActivity : AppCompatActivity(), View.OnClickListener {

    companion object {
        /**
         * Returns an explicit intent for this screen so callers can start it without knowing the
         * class.
         */
        fun getCallIntent(context: Context): Intent =
            Intent(context, SettingH5UrlActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.jsbridge_activity_setting_h5_url)
        // The ?. lets a layout without this id skip the label instead of throwing.
        findViewById<TextView>(R.id.test_h5_url)?.text = JsLibrary.getLibraryServerUrl()
        initData()
    }

    /**
     * Every button shares one listener, onClick, which tells buttons apart by view id, so each new
     * preset needs a line here and a branch there.
     */
    private fun initData() {
        findViewById<View>(R.id.api_url)?.setOnClickListener(this)
        findViewById<View>(R.id.test_url)?.setOnClickListener(this)
        findViewById<View>(R.id.zsg_url)?.setOnClickListener(this)
        findViewById<View>(R.id.wyf_url)?.setOnClickListener(this)
        findViewById<View>(R.id.mx_url)?.setOnClickListener(this)
        findViewById<View>(R.id.hyr_url)?.setOnClickListener(this)
        findViewById<View>(R.id.yjl_url)?.setOnClickListener(this)
        findViewById<View>(R.id.custom_btn)?.setOnClickListener(this)
    }

    /**
     * Finishes this screen first, then starts the package's launch intent with
     * FLAG_ACTIVITY_CLEAR_TASK added.
     */
    private fun restartApp() {
        finish()
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    private fun setTestUrl(url: String) {
        // The string is stored as given, with no check of its form.
        JsLibrary.customUrl = url
    }

    /**
     * restartApp runs after the when on every click, including a click whose id matches no branch.
     */
    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                R.id.api_url -> setTestUrl("")

                R.id.test_url -> setTestUrl("http://h5-sit.example")

                R.id.zsg_url -> setTestUrl("http://192.168.2.78:7100")

                R.id.wyf_url -> setTestUrl("http://192.168.2.228:7100")

                R.id.mx_url -> setTestUrl("http://192.168.2.107:7100")

                R.id.hyr_url -> setTestUrl("http://192.168.2.25:7100")

                R.id.yjl_url -> setTestUrl("http://192.168.2.211:7034")

                R.id.custom_btn -> {
                    setTestUrl(
                        "http://" + findViewById<TextView>(R.id.custom_et)?.text?.toString()
                    )
                }
            }
        }

        restartApp()
    }
}

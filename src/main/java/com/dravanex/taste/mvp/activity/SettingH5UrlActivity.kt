/*
 * Lets a tester switch the base address of the H5 pages: each button stores a preset or typed
 * address through Api.setCustomUrl, shows it in the label, and then restarts the app from
 * LauncherActivity. The label starts with the current Api.h5Url, and every click ends in a
 * restart.
 */
package com.dravanex.taste.mvp.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.dravanex.taste.R
import com.dravanex.taste.api.Api
import com.yolanda.jsbridgelib.common.JsLibrary

class SettingH5UrlActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_h5_url)

        val textView = findViewById<TextView>(R.id.test_h5_url)
        textView.text = Api.h5Url
        initData()
    }

    fun initData() {
        // The activity itself is the listener for every button, so onClick must handle each of
        // these ids.
        findViewById<Button>(R.id.api_url).setOnClickListener(this)
        findViewById<Button>(R.id.test_url).setOnClickListener(this)
        findViewById<Button>(R.id.zsg_url).setOnClickListener(this)
        findViewById<Button>(R.id.wyf_url).setOnClickListener(this)
        findViewById<Button>(R.id.mx_url).setOnClickListener(this)
        findViewById<Button>(R.id.hyr_url).setOnClickListener(this)
        findViewById<Button>(R.id.custom_btn).setOnClickListener(this)
    }

    private fun setTestUrl(url: String) {
        val textView = findViewById<TextView>(R.id.test_h5_url)
        textView.text = url
        Api.setCustomUrl(url)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.hyr_url -> setTestUrl("http://192.168.2.25:7100")
            R.id.mx_url -> setTestUrl("http://192.168.2.107:7100")
            R.id.zsg_url -> setTestUrl("http://192.168.2.78:7100")
            R.id.wyf_url -> setTestUrl("http://192.168.2.228:7100")

            R.id.test_url -> setTestUrl("http://web-test.example")
            // Local server address on the port the server bound.
            R.id.api_url -> setTestUrl("http://localhost:" + JsLibrary.port)
            R.id.custom_btn -> {
                val mEt = findViewById<EditText>(R.id.custom_et)
                setTestUrl("http://" + mEt.text.toString())
            }
        }

        // Runs after every click that reaches here, even for an id not matched above, so such a
        // click restarts without changing the address.
        restartApp()
    }


    private fun restartApp() {
        val intent = Intent(this@SettingH5UrlActivity, LauncherActivity::class.java)
        // CLEAR_TASK together with NEW_TASK drops the current back stack and opens
        // LauncherActivity as the root of a new task.
        val flag = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.flags = flag
        startActivity(intent)
        // The process is killed right after the launch request, so nothing held in memory under
        // the old address survives; the launch runs in a fresh process.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    companion object {
        /**
         * Callers start this screen with the returned explicit intent; it carries no extras.
         */
        fun getCallIntent(context: Context): Intent {
            return Intent(context, SettingH5UrlActivity::class.java)
        }
    }
}

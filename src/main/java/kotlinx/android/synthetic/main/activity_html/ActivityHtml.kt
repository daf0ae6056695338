package kotlinx.android.synthetic.main.activity_html

import android.app.Activity
import android.webkit.WebView
import android.widget.Button

import com.dravanex.taste.R

/**
 * The views of layout activity_html, as the Kotlin Android Extensions plugin gives them.
 */
val Activity.webView: WebView get() = findViewById(R.id.webView)

val Activity.testBtn: Button get() = findViewById(R.id.testBtn)

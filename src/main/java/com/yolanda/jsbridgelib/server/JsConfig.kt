/*
 * Configures the local web server to serve files from the app's JsLibrary folder.
 */
package com.yolanda.jsbridgelib.server

import android.content.Context

import com.yanzhenjie.andserver.framework.config.WebConfig

class JsConfig: WebConfig {
    override fun onConfig(context: Context?, delegate: WebConfig.Delegate?) {
        ServerHelper.initFile(context, delegate)
    }
}

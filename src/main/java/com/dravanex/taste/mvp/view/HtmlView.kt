/*
 * Callbacks for a Wx token request: JSON on success, otherwise failure.
 */
package com.dravanex.taste.mvp.view

import com.google.gson.JsonObject

interface HtmlView {
    fun onWxTokenSuccess(wxToken: JsonObject)
    fun onWxTokenFailure()
}

/*
 * Receives the result of the SecVerify verification started on a test-button click. A completed
 * result is written to the error log; failure, other-login and cancel do nothing.
 */
package com.dravanex.taste.mvp.activity

import android.util.Log

import com.mob.secverify.VerifyCallback
import com.mob.secverify.common.exception.VerifyException
import com.mob.secverify.datatype.VerifyResult

internal class HtmlActivityVerifyCallback : VerifyCallback() {

    override fun onComplete(data: VerifyResult?) {
        Log.e("alex", data.toString())
    }

    override fun onFailure(e: VerifyException?) {
    }

    override fun onOtherLogin() {
    }

    override fun onUserCanceled() {
    }

}

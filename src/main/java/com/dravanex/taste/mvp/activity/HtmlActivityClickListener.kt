/*
 * Handles clicks on the activity's test button: it opens SettingH5UrlActivity and then starts a
 * SecVerify verification.
 */
package com.dravanex.taste.mvp.activity

import android.view.View

import com.mob.secverify.SecVerify

internal class HtmlActivityClickListener(
        private val activity: HtmlActivity
) : View.OnClickListener {

    override fun onClick(view: View?) {
        activity.startActivity(SettingH5UrlActivity.getCallIntent(activity))

        SecVerify.verify(HtmlActivityVerifyCallback())
    }
}

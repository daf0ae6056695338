/*
 * Passes share content from a page to the Umeng share SDK. The page's type string picks a
 * SHARE_MEDIA platform, then a web link or a single image is wrapped as media and shared from the
 * given Activity.
 */
package com.dravanex.taste.util

import android.app.Activity
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

/**
 * 友盟分享：把页面给的分享内容交给对应平台
 */
object UmengShareHelper {

    /**
     * 页面的分享类型对应的平台，未知类型抛出 IllegalArgumentException
     */
    private fun getPlatform(type: String?): SHARE_MEDIA = when (type) {
        "wechat" -> SHARE_MEDIA.WEIXIN
        "wechatMoments" -> SHARE_MEDIA.WEIXIN_CIRCLE
        "qq" -> SHARE_MEDIA.QQ
        "qzone" -> SHARE_MEDIA.QZONE
        "weibo" -> SHARE_MEDIA.SINA
        else -> throw IllegalArgumentException("unknown share type $type")
    }

    /**
     * 分享网页链接
     */
    fun shareThirdMessage(activity: Activity, type: String?, title: String?, link: String?, desc: String?, imgUrl: String?) {
        val web = UMWeb(link)
        web.setTitle(title)
        web.setDescription(desc)
        // A thumbnail is set only when an image URL is given; a null or empty URL leaves the link
        // without one.
        if (!imgUrl.isNullOrEmpty()) {
            web.setThumb(UMImage(activity, imgUrl))
        }
        // An unknown type makes getPlatform throw IllegalArgumentException here, after the media
        // is built, so nothing is shared.
        ShareAction(activity).setPlatform(getPlatform(type)).withMedia(web).share()
    }

    /**
     * 分享图片
     */
    fun shareThirdPicture(activity: Activity, type: String?, imgUrl: String?) {
        ShareAction(activity).setPlatform(getPlatform(type)).withMedia(UMImage(activity, imgUrl)).share()
    }
}

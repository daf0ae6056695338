// Stand-in for the Umeng share SDK (com.umeng.socialize.ShareAction): hands the share to the app
// of the chosen platform (WeChat, QQ, Weibo are other programs) as an ACTION_SEND intent.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMWeb web;
    private UMImage image;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public void share() {
        if (platform == null || (web == null && image == null)) {
            throw new IllegalStateException("platform or media missing");
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(platform.getPackageName());
        if (web != null) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, web.getTitle());
            StringBuilder text = new StringBuilder();
            if (web.getDescription() != null) text.append(web.getDescription()).append('\n');
            text.append(web.getUrl());
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
            if (web.getThumb() != null) {
                intent.putExtra(Intent.EXTRA_STREAM, toUri(web.getThumb().getSource()));
            }
        } else {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, toUri(image.getSource()));
        }
        activity.startActivity(intent);
    }

    private static Uri toUri(String source) {
        return source.startsWith("http://") || source.startsWith("https://") || source.startsWith("file:")
                ? Uri.parse(source) : Uri.fromFile(new File(source));
    }
}

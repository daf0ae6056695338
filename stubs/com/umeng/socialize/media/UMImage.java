// Stand-in for the Umeng share SDK (com.umeng.socialize.media.UMImage): an image given as a local
// path or an http(s) address.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private final String source;

    public UMImage(Context context, String source) {
        if (source == null || source.isEmpty()) {
            throw new IllegalArgumentException("image source is empty");
        }
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}

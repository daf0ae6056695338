// Stand-in for EasyPhotos' image engine interface (com.huantansheng:easyphotos; not served by Maven Central).
package com.huantansheng.easyphotos.engine;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Loads a picture of the album into a view.
 */
public interface ImageEngine {
    void loadPhoto(Context context, Uri uri, ImageView imageView);
}

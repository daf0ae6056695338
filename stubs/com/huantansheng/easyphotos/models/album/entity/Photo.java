// Stand-in for EasyPhotos' picked photo (com.huantansheng:easyphotos; not served by Maven Central).
package com.huantansheng.easyphotos.models.album.entity;

public class Photo {
    /** absolute path of the picture file */
    public String path;

    public Photo(String path) {
        this.path = path;
    }
}

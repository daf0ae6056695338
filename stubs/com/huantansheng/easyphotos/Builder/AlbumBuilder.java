// Stand-in for EasyPhotos' AlbumBuilder (com.huantansheng:easyphotos; not served by Maven Central).
// Album: the newest images on the device storage (MediaStore, then the public Pictures folder), up to
// the count. Camera: a plain stand-in that saves one generated picture under the app's Pictures folder.
package com.huantansheng.easyphotos.Builder;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.engine.ImageEngine;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class AlbumBuilder {

    private final Activity activity;
    private final boolean camera;
    private final ImageEngine imageEngine;
    private int count = 1;
    private String fileProviderAuthority;

    public AlbumBuilder(Activity activity, boolean camera, ImageEngine imageEngine) {
        this.activity = activity;
        this.camera = camera;
        this.imageEngine = imageEngine;
    }

    public AlbumBuilder setCount(int selectorMaxCount) {
        this.count = selectorMaxCount;
        return this;
    }

    /**
     * The authority is stored but never read in this stub; EasyPhotos uses it to share the
     * camera's file through a FileProvider.
     */
    public AlbumBuilder setFileProviderAuthority(String fileProviderAuthority) {
        this.fileProviderAuthority = fileProviderAuthority;
        return this;
    }

    /**
     * Answers on the main thread, as the picker screen would on its return.
     */
    public void start(final SelectCallback callback) {
        // Unlike EasyPhotos, this stub shows no picker or camera screen: the album returns the
        // newest images, up to the count, without the user choosing any, and the camera saves a
        // gray 640×480 JPEG. The work runs on the calling thread, and only the answer is posted to
        // the main thread.
        final ArrayList<Photo> photos = camera ? takePhoto() : queryAlbum();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (photos.isEmpty()) {
                    callback.onCancel();
                } else {
                    callback.onResult(photos, false);
                }
            }
        });
    }

    private ArrayList<Photo> queryAlbum() {
        ArrayList<Photo> photos = new ArrayList<>();
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext() && photos.size() < count) {
                String path = cursor.getString(0);
                if (path != null && new File(path).isFile()) {
                    photos.add(new Photo(path));
                }
            }
        } catch (Exception e) {
            // no media provider: the Pictures folder below is read instead
        }
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        if (files == null) {
            return photos;
        }
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            if (photos.size() >= count) {
                break;
            }
            String name = file.getName().toLowerCase();
            boolean image = name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".webp") || name.endsWith(".gif");
            if (file.isFile() && image && !containsPath(photos, file.getAbsolutePath())) {
                photos.add(new Photo(file.getAbsolutePath()));
            }
        }
        return photos;
    }

    private static boolean containsPath(ArrayList<Photo> photos, String path) {
        for (Photo photo : photos) {
            if (photo.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    private ArrayList<Photo> takePhoto() {
        ArrayList<Photo> photos = new ArrayList<>();
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(activity.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            photos.add(new Photo(file.getAbsolutePath()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return photos;
    }
}

// Stand-in for CameraX's androidx.camera.view.LifecycleCameraController (CameraX is not served).
// The camera is a device: this stand-in takes as its picture the frame it was handed through
// setFrame (e.g. by a run or a test), and writes it as a JPEG file when a picture is taken.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.lifecycle.LifecycleOwner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public class LifecycleCameraController {

    /** What the camera sees now; null while nothing is in front of it. */
    private static volatile Bitmap frame;

    private LifecycleOwner lifecycleOwner;

    public LifecycleCameraController(Context context) {
    }

    public static void setFrame(Bitmap bitmap) {
        frame = bitmap;
    }

    public static Bitmap getFrame() {
        return frame;
    }

    public void bindToLifecycle(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    public void unbind() {
        lifecycleOwner = null;
    }

    public void takePicture(ImageCapture.OutputFileOptions outputFileOptions, Executor executor,
                            final ImageCapture.OnImageSavedCallback callback) {
        final Bitmap picture = frame;
        if (lifecycleOwner == null || picture == null) {
            final ImageCaptureException e = new ImageCaptureException(ImageCapture.ERROR_CAMERA_CLOSED,
                    "camera is not bound or sees no frame", null);
            executor.execute(() -> callback.onError(e));
            return;
        }
        try (OutputStream out = new FileOutputStream(outputFileOptions.getFile())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException io) {
            final ImageCaptureException e = new ImageCaptureException(ImageCapture.ERROR_FILE_IO,
                    io.getMessage(), io);
            executor.execute(() -> callback.onError(e));
            return;
        }
        final ImageCapture.OutputFileResults results =
                new ImageCapture.OutputFileResults(android.net.Uri.fromFile(outputFileOptions.getFile()));
        executor.execute(() -> callback.onImageSaved(results));
    }
}

// Stand-in for CameraX's androidx.camera.core.ImageCapture (CameraX is not served): the output
// file options and the saved-picture callback that LifecycleCameraController.takePicture uses.
package androidx.camera.core;

import android.net.Uri;

import java.io.File;

public final class ImageCapture {

    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_CAMERA_CLOSED = 3;

    private ImageCapture() {
    }

    public static final class OutputFileOptions {
        private final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        /**
         * Only the File form of the builder exists here; CameraX's builder also takes a
         * ContentResolver with a URI, or an OutputStream.
         */
        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static class OutputFileResults {
        private final Uri savedUri;

        public OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }
}

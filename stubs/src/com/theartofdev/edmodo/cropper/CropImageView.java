/*
 * Part of the small stand-in for the Android-Image-Cropper library (see CropImage): only the
 * crop result type the app reads.
 */
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

public class CropImageView {

    private CropImageView() {
    }

    /**
     * Result of a crop: the source image's uri and the uri of the cropped image file.
     */
    public static class CropResult {
        private final Uri originalUri;
        private final Uri uri;

        CropResult(Uri originalUri, Uri uri) {
            this.originalUri = originalUri;
            this.uri = uri;
        }

        public Uri getOriginalUri() {
            return originalUri;
        }

        /**
         * A file uri, so getPath() names the cropped JPEG on disk.
         */
        public Uri getUri() {
            return uri;
        }
    }
}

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
     * Result of a crop: the uri of the cropped image file.
     */
    public static class CropResult {
        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        /**
         * A file uri, so getPath() names the cropped JPEG on disk.
         */
        public Uri getUri() {
            return uri;
        }
    }
}

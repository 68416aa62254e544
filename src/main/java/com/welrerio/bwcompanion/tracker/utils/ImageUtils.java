/*
 * Helpers for picking, cropping and loading images and for building map marker drawables.
 * cropImage launches the crop screen, and handleCropResult interprets what comes back: request
 * code 200 for a picked image, which leads to a crop launch, then 203 for the finished crop. The
 * chosen path and a cropped flag are returned in an Intent. The other methods handle a fixed
 * temporary photo file, decode and rescale bitmaps, layer a thumbnail over a background and fetch
 * a bitmap by URL through Glide.
 */
package com.welrerio.bwcompanion.tracker.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.FutureTarget;
import com.sprint.watchmego.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.ExecutionException;

public class ImageUtils {
    /**
     * context must be an Activity, because the crop screen is started from it and reports back
     * through its activity result. Returns sourceUri after a launch and null when no launch
     * happened.
     */
    public static Uri cropImage(Uri sourceUri, Context context) {
        Uri outputUri = sourceUri;

        try {
            CropImage.ActivityBuilder builder = CropImage.activity(sourceUri);
            builder.setAspectRatio(1, 1);
            builder.setAllowRotation(false);
            builder.setAllowFlipping(false);
            // The 1080 by 1080 request matches the 1:1 aspect ratio set above.
            builder.setRequestedSize(1080, 1080);
            builder.start((Activity) context);
            return outputUri;
        } catch (ActivityNotFoundException e) {
            // No crop activity available; fall through and return null
        } catch (NullPointerException e) {
            Toast.makeText(context, context.getString(R.string.err_photo_not_found),
                    Toast.LENGTH_LONG).show();
        }

        return null;
    }

    public static Intent handleCropResult(Context context, int requestCode, int resultCode, Intent data) {
        // Callers receive these defaults, an empty path and false, for any result not matched
        // below, including a pick that successfully launched a crop.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("imagePath", "");
        returnIntent.putExtra("isCropped", false);

        if (resultCode == Activity.RESULT_OK) {
            // 200: image picked, 203: crop finished
            if (requestCode == 200) {
                Uri imageUri = CropImage.getPickImageResultUri(context, data);
                // A non-null return means the crop screen is open and its result will arrive later
                // under 203, so nothing is filled in here. The raw picked path is returned only
                // when no crop could start.
                if(ImageUtils.cropImage(imageUri, context) == null) {
                    returnIntent.putExtra("imagePath", imageUri.getPath());
                    returnIntent.putExtra("isCropped", false);
                }
            } else if (requestCode == 203) {
                CropImageView.CropResult result = CropImage.getActivityResult(data);
                // A crop result without a URI leaves the default extras.
                if (result.getUri() != null) {
                    returnIntent.putExtra("imagePath", result.getUri().getPath());
                    returnIntent.putExtra("isCropped", true);
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // 1009: photo capture was cancelled
            if(requestCode == 1009) {
                deleteTempImage(context);
            }
        }

        return returnIntent;
    }

    /**
     * The file name is fixed and sits in the external storage root, so each new temporary photo
     * replaces the previous one.
     */
    public static File getTempImageFile() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "acme_temp_img.jpg");
    }

    public static void deleteTempImage(Context context) {
        File tempImageFile = ImageUtils.getTempImageFile();
        if (tempImageFile.exists()) {
            if (tempImageFile.delete()) {
                // The scan broadcast is sent only after a successful delete; a missing file or a
                // failed delete sends nothing.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
            }
        }
    }

    /**
     * Returns null when the file can't be decoded. Otherwise, unless withoutScaling is true, the
     * bitmap is scaled to exactly 1080 by 1080 without filtering, so non-square images are
     * stretched.
     */
    public static Bitmap loadScaledBitmap(String imageFilePath, boolean withoutScaling) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath);
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            return withoutScaling ? bitmap : Bitmap.createScaledBitmap(bitmap, 1080, 1080, false);
        }

        return bitmap;
    }

    public static Drawable createMarkerDrawable(Bitmap thumb, Bitmap selectedBg, Resources resources) {
        BitmapDrawable bgDrawable = new BitmapDrawable(resources, selectedBg);
        // The thumbnail is forced to a square of the circle_img_marker dimension, truncated to
        // whole pixels, and filtered for smoother scaling.
        Bitmap scaledThumb = Bitmap.createScaledBitmap(thumb,
                (int) resources.getDimension(R.dimen.circle_img_marker),
                (int) resources.getDimension(R.dimen.circle_img_marker), true);
        BitmapDrawable imgDrawable = new BitmapDrawable(resources, scaledThumb);
        imgDrawable.setGravity(Gravity.CENTER);
        // Index 0 is drawn first, so the background sits under the centred thumbnail.
        Drawable[] layers = new Drawable[2];
        layers[0] = bgDrawable;
        layers[1] = imgDrawable;
        return new LayerDrawable(layers);
    }

    public static Bitmap loadBitmapFromUrl(Context context, String imageUrl) {
        // The launcher icon is decoded first so that it is returned whenever the Glide load fails
        // or is interrupted.
        Bitmap thumbBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        try {
            RequestBuilder<Bitmap> requestBuilder = Glide.with(context).asBitmap();
            requestBuilder.load(imageUrl);
            FutureTarget<Bitmap> futureTarget = requestBuilder.submit(400, 400);
            // get blocks the calling thread until Glide has loaded and decoded the image at 400 by
            // 400.
            thumbBitmap = futureTarget.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return thumbBitmap;
    }
}

/*
 * Glide RequestListener that adds a marker for one device on the TrackerViewFragment once its
 * bitmap load ends. The device, its id and the highlight and animate flags are fixed at
 * construction. Success adds the marker with the loaded bitmap and the given flags, while failure
 * logs the icon URL and adds it with the bundled image_kid bitmap and animation turned off.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.sprint.watchmego.R;

import app.core.wearable.device.model.TrackerEventData;

class WearableImageLoadListener implements RequestListener<Bitmap> {

    final TrackerViewFragment owner;
    final TrackerEventData device;
    final String deviceId;
    final boolean highlight;
    final boolean animate;

    WearableImageLoadListener(TrackerViewFragment trackerViewFragment, TrackerEventData wearable, String s, boolean highlightMarker,
                                     boolean animateMarker) {
        owner = trackerViewFragment;
        device = wearable;
        deviceId = s;
        highlight = highlightMarker;
        animate = animateMarker;
    }

    @Override
    public boolean onLoadFailed(GlideException glideException, Object obj, Target<Bitmap> target, boolean isFirstResource) {
        TrackerLog.debug(TrackerViewFragment.TAG, "Glide : image load failed for " + device.getIconUrl());
        Resources resources = owner.getResources();
        int i = R.drawable.image_kid;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, i);
        owner.addMarker(device, deviceId, highlight, false, bitmap);
        // Returning true tells Glide the listener handled the outcome, so Glide does not also
        // deliver the result or error to the target itself.
        return true;
    }

    @Override
    public boolean onResourceReady(Bitmap bitmap, Object obj, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
        owner.addMarker(device, deviceId, highlight, animate, bitmap);
        return true;
    }
}

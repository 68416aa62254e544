/*
 * Glide request listener for an event alert's child photo: a failed load is only logged with the
 * photo URL from the stored UserInfo, and a ready drawable is set as the background of the
 * activity's kidImageView. Both callbacks return true, which tells Glide the event is handled, so
 * it does not pass the result on to the target itself.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.graphics.drawable.Drawable;

import app.core.wearable.device.model.UserInfo;

import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class EventImageLoadListener implements RequestListener<Drawable>
{
    final EventAlertActivity activity;
    final UserInfo model;

    EventImageLoadListener(EventAlertActivity activity, UserInfo model)
    {
        this.activity = activity;
        this.model = model;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                     boolean isFirstResource)
    {
        // The URL logged comes from this.model, the stored UserInfo, not from the Glide model
        // argument of the same name.
        TrackerLog.debug(EventAlertActivity.getTag(), "Glide : image load failed for " +
                        this.model.getPhotoUrl());
        return true;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource,
                     boolean isFirstResource)
    {
        activity.kidImageView.setBackground(resource);
        return true;
    }
}

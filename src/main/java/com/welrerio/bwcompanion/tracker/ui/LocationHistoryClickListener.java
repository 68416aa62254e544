/*
 * Opens the LocationHistory screen for the selected member when the network is connected, and
 * otherwise shows a no-internet snackbar. The member is copied through a Parcel, stripped, and
 * sent as the "user" extra.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.Intent;
import android.os.Parcel;
import android.view.View;

import com.welrerio.bwcompanion.tracker.eventhistory.LocationHistory;
import com.welrerio.bwcompanion.tracker.utils.AnalyticsLogger;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.sprint.watchmego.R;
import app.core.wearable.device.model.TrackerEventData;

class LocationHistoryClickListener implements View.OnClickListener {
    final TrackerViewActivity activity;

    LocationHistoryClickListener(TrackerViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (CommonUtils.isNetworkConnected(activity.context)) {
            // The click is logged for analytics before the history screen starts.
            new AnalyticsLogger().logClickEvent(activity, "LocationHistory", "FromToolbar");
            final Intent intent = new Intent(activity, LocationHistory.class);
            // A copy, so dropping the heavy parts leaves the selected member on the map intact.
            Parcel parcel = Parcel.obtain();
            // Write, rewind with setDataPosition(0), then read: without the rewind,
            // createFromParcel would start reading after the written data.
            activity.wearableRegistry.selectedMember.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            TrackerEventData deviceLocation = TrackerEventData.CREATOR.createFromParcel(parcel);
            // Recycled right after the read; the parcel must not be used again.
            parcel.recycle();
            // Drop the heavy parts before passing the data on
            deviceLocation.setAvatar(null);
            deviceLocation.setEventList(null);
            deviceLocation.setEventLocation(null);
            deviceLocation.setAddress(null);
            deviceLocation.setExtraData(null);
            intent.putExtra("user", deviceLocation);
            activity.startActivity(intent);
        } else {
            activity.showSnackbar(activity.getString(R.string.no_internet));
        }
    }
}

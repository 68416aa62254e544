/*
 * Receives the Status of a geofence remove request made by the safe zone editor; onResult takes no
 * action on it, so the outcome never reaches the activity.
 */
package com.welrerio.bwcompanion.tracker.safezone;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

class GeofenceRemoveCallback implements ResultCallback<Status> {

    final CreateSafeZoneActivity activity;

    GeofenceRemoveCallback(CreateSafeZoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Status status) {
    }
}

/*
 * Second Status result callback for TrackerViewFragment with the same empty onResult; it is a
 * separate class from WearableStatusCallback but behaves identically.
 */
package com.welrerio.bwcompanion.tracker.ui;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

class WearableStatusCallbackAlt implements ResultCallback<Status> {

    final TrackerViewFragment callbackOwner;

    WearableStatusCallbackAlt(TrackerViewFragment trackerViewFragment) {
        callbackOwner = trackerViewFragment;
    }

    @Override
    public void onResult(Status status) {
        // The result is ignored.
    }
}

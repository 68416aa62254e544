/*
 * Forwards the event-history RecordListener's done callback to the fragment's interactionListener
 * as onLoadingDone; when that listener is null the callback is dropped.
 */
package com.welrerio.bwcompanion.tracker.ui;

import com.welrerio.bwcompanion.tracker.eventhistory.RecordListener;

class WearableEventHistoryListener implements RecordListener.Callback {

    final TrackerViewFragment callbackOwner;

    WearableEventHistoryListener(TrackerViewFragment trackerViewFragment) {
        callbackOwner = trackerViewFragment;
    }

    @Override
    public void onDone() {
        if (callbackOwner.interactionListener != null)
            callbackOwner.interactionListener.onLoadingDone();
    }
}

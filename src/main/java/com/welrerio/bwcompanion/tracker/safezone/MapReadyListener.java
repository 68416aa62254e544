/*
 * Once the editor's map fragment reports ready, this installs the MapPointListener, so location
 * changes reach the editor only after that point.
 */
package com.welrerio.bwcompanion.tracker.safezone;

import com.welrerio.bwcompanion.tracker.ui.AbstractMapFragment;

class MapReadyListener implements AbstractMapFragment.ReadyCallback {

    final CreateSafeZoneActivity activity;

    MapReadyListener(CreateSafeZoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReady() {
        activity.mapFragment.setLocationListener(new MapPointListener(this));
    }

}

/*
 * Stores half of each new map zoom level in a static field of the editor activity, shared by every
 * instance; integer division means zoom 15 gives 7.
 */
package com.welrerio.bwcompanion.tracker.safezone;

import com.welrerio.bwcompanion.tracker.ui.AbstractMapFragment;

class MapZoomListener implements AbstractMapFragment.ZoomChangeListener {

    final CreateSafeZoneActivity activity;

    MapZoomListener(CreateSafeZoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onZoomChanged(int zoom) {
        CreateSafeZoneActivity.viewHeight = zoom / 2;
    }

}

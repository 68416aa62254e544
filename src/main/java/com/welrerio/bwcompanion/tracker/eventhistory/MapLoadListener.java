package com.welrerio.bwcompanion.tracker.eventhistory;

import com.welrerio.bwcompanion.tracker.ui.AbstractMapFragment;

/**
 * Starts loading locations for history.calendar's date once the map fragment reports it is ready.
 */
class MapLoadListener implements AbstractMapFragment.ReadyCallback {

    final LocationHistory history;

    MapLoadListener(LocationHistory h) {
        history = h;
    }

    /**
     * The fetch begins only from onReady, after the map is ready.
     */
    @Override
    public void onReady() {
        (history.new FetchLocationTask(history.context, history.calendar)).execute();

        // When the map is loaded
        // setup marker click handler for the map fragment
        // so location dialog can be displayed on marker selection
        history.mapFragment.setMarkerListener(new MapSelectionHandler(this));
    }
}

/*
 * Reacts to a new point reported by the editor's map. When the network is connected, it stores the
 * point in the zone being edited, redraws the map, shows the coordinates and starts an address
 * lookup. Without a connection, it only shows a snackbar. It reaches the editor through the
 * MapReadyListener that created it.
 */
package com.welrerio.bwcompanion.tracker.safezone;

import com.welrerio.bwcompanion.tracker.ui.AbstractMapFragment;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.sprint.watchmego.R;

class MapPointListener implements AbstractMapFragment.LocationListener {

    final MapReadyListener parent;

    MapPointListener(MapReadyListener parent) {
        this.parent = parent;
    }

    @Override
    public void onLocationChanged(double latitude, double longitude) {
        if (CommonUtils.isNetworkConnected(parent.activity.context)) {
            // A point with either coordinate exactly 0 is ignored, so (0.0, 51.5) leaves the zone
            // unchanged.
            if (latitude != 0 && longitude != 0) {
                parent.activity.safeZone.setLatitude(latitude);
                parent.activity.safeZone.setLongitude(longitude);

                parent.activity.updateMap();
                parent.activity.showCoordinates(latitude, longitude);

                // The address lookup runs as a background task after the map and coordinates have
                // already been updated, so the address appears later than the pin.
                parent.activity.new AddressLookupTask(parent.activity.context).execute(latitude, longitude);
            }
        } else {
            parent.activity.showSnackbar(parent.activity.getString(R.string.no_internet));
        }
    }
}

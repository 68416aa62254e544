/*
 * Consumes marker taps by returning true while the fragment's autoZoom is off; with autoZoom on it
 * returns false, so the map's default marker handling runs.
 */
package com.welrerio.bwcompanion.tracker.ui;

class GoogleMarkerFilterListener implements com.google.android.gms.maps.GoogleMap.OnMarkerClickListener {
    final GoogleMapFragment mapFragment;

    GoogleMarkerFilterListener(GoogleMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
        return !mapFragment.autoZoom;
    }
}

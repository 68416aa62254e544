package com.welrerio.bwcompanion.tracker.ui;

class GoogleMarkerClickListener implements com.google.android.gms.maps.GoogleMap.OnMarkerClickListener {
    final GoogleMapFragment mapFragment;

    GoogleMarkerClickListener(GoogleMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }
    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
        // Reports the marker's tag as text; returning false keeps the map's default marker
        // behavior.
        mapFragment.markerListener.onMarkerClick(marker.getTag().toString());
        return false;
    }
}

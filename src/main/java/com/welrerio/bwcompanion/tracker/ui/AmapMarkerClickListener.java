package com.welrerio.bwcompanion.tracker.ui;

class AmapMarkerClickListener implements com.amap.api.maps2d.AMap.OnMarkerClickListener {
    final AmapMapFragment mapFragment;

    AmapMarkerClickListener(AmapMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }
    @Override
    public boolean onMarkerClick(com.amap.api.maps2d.model.Marker marker) {
        // Reports the marker's object as text; returning false keeps the map's default marker
        // behavior.
        mapFragment.markerListener.onMarkerClick(marker.getObject().toString());
        return false;
    }
}

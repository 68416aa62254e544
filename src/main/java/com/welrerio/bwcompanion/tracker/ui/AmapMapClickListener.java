/*
 * Turns each tap on the AMap map into a location change, passing the tapped point's latitude and
 * longitude to the fragment's location listener.
 */
package com.welrerio.bwcompanion.tracker.ui;

class AmapMapClickListener implements com.amap.api.maps2d.AMap.OnMapClickListener{
    final AmapMapFragment mapFragment;

    AmapMapClickListener(AmapMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void onMapClick(com.amap.api.maps2d.model.LatLng latLng) {
        mapFragment.locationListener.onLocationChanged(latLng.latitude, latLng.longitude);
    }
}

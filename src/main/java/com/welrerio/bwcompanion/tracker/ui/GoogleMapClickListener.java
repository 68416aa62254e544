/*
 * Turns each tap on the Google map into a location change, passing the tapped point's latitude and
 * longitude to the fragment's location listener as plain numbers.
 */
package com.welrerio.bwcompanion.tracker.ui;

import com.google.android.gms.maps.model.LatLng;

class GoogleMapClickListener implements com.google.android.gms.maps.GoogleMap.OnMapClickListener {
    final GoogleMapFragment mapFragment;

    GoogleMapClickListener(GoogleMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        mapFragment.locationListener.onLocationChanged(latLng.latitude, latLng.longitude);
    }
}

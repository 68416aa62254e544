package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Places SDK place model: the place picked in the stand-in
 * {@link com.google.android.libraries.places.widget.AutocompleteActivity}.
 */
public class Place {

    public enum Field {
        ID, NAME, LAT_LNG, ADDRESS
    }

    private final LatLng latLng;
    private final String address;

    public Place(LatLng latLng, String address) {
        this.latLng = latLng;
        this.address = address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getAddress() {
        return address;
    }
}

/*
 * Supplies the body of a Google Maps marker's info window: getInfoWindow returns null so the map
 * keeps its default frame, and getInfoContents fills the custom_info_window layout with the
 * marker's title.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sprint.watchmego.R;

class MapInfoWindowAdapter implements com.google.android.gms.maps.GoogleMap.InfoWindowAdapter {
    final GoogleMapFragment mapFragment;

    MapInfoWindowAdapter(GoogleMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    // Defines the contents of the InfoWindow
    @Override
    public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {

        // Each call inflates a new view through the fragment's context; with a null parent it
        // stays unattached, and the map places it.
        View v = ((LayoutInflater) mapFragment.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.custom_info_window, null);
        TextView tv = (TextView) v.findViewById(R.id.info_text);
        tv.setText(marker.getTitle());

        // Return info window contents
        return v;
    }

    // No custom view, the default one is used
    @Override
    public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {

        return null;
    }
}

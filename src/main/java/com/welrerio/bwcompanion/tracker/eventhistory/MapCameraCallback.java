/*
 * Runs once the dialog's map is ready. It adds a marker with an empty id and the dialog's address
 * text at the dialog's coordinates, draws a circle there with the value 17f, and turns off the
 * map's location display.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import com.welrerio.bwcompanion.tracker.ui.AbstractMapFragment;

class MapCameraCallback implements AbstractMapFragment.ReadyCallback {

    final LocationDialogFragment dialog;

    MapCameraCallback(LocationDialogFragment locationDialogFragment) {

        dialog = locationDialogFragment;
    }

    @Override
    public void onReady() {
        dialog.mapFragment.addMarker("",
                dialog.latitude,
                dialog.longitude, null, dialog.address, null, null);
        dialog.mapFragment.drawCircle(dialog.latitude, dialog.longitude, 17f);
        dialog.mapFragment.setLocationEnabled(false);
    }
}

/*
 * Handles a tap on a map marker in the location history screen: it moves the slider to that record
 * and, when enabled, opens the location dialog for it.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welrerio.bwcompanion.tracker.ui.AbstractMapFragment;

class MapSelectionHandler implements AbstractMapFragment.MarkerClickListener {

    final MapLoadListener owner;

    MapSelectionHandler(MapLoadListener mapLoadListener) {
        owner = mapLoadListener;
    }

    @Override
    public void onMarkerClick(String id) {

        // A marker's id is the index of its record in history.records, so a non-numeric id throws
        // NumberFormatException and an out-of-range one throws in records.get.
        owner.history.slider.setProgress(Integer.parseInt(id));

        if(owner.history.locationDialogEnabled) {
            HistoryEvent selected = owner.history.records.get(Integer.parseInt(id));
            DialogFragment dialog = new LocationDialogFragment(owner.history.context,
                    selected ,
                    owner.history.device);
            FragmentManager fm = owner.history.getSupportFragmentManager();
            Fragment prev = fm.findFragmentByTag("map_dialog");
            // An earlier "map_dialog" fragment is removed before the new one is shown under the
            // same tag.
            if (prev != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(prev);
                ft.commit();
            }
            dialog.show(fm, "map_dialog");
        }
    }
}

/*
 * Opens the location dialog for one timeline event when its card is tapped, using the adapter's
 * context and fragment.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.wearable.device.model.TrackerEventData;

class EventClickListener implements View.OnClickListener {

    final TimelineAdapter adapter;
    final HistoryEvent event;
    final TrackerEventData member;

    /**
     * member may be null when the cache has no entry for the event's member id; it is passed to
     * the dialog unchanged.
     */
    EventClickListener(TimelineAdapter a, HistoryEvent e, TrackerEventData m) {
        adapter = a;
        event = e;
        member = m;
    }

    @Override
    public void onClick(View v) {
        DialogFragment dialog =
                new LocationDialogFragment(adapter.context, event, member);
        // The fragment manager comes from the adapter's fragment, so that fragment must still be
        // attached when the click arrives.
        FragmentManager fm = adapter.fragment.getFragmentManager();
        // Any dialog already shown under the "map_dialog" tag is removed first, so taps don't
        // stack several map dialogs under the same tag.
        Fragment prev = fm.findFragmentByTag("map_dialog");
        if (prev != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(prev);
            ft.commit();
        }
        dialog.show(fm, "map_dialog");
    }
}

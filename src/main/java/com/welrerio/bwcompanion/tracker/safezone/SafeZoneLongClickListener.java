/*
 * A long press on a row adds or removes that zone from the selection, entering selection mode on
 * the first one. Returning true consumes the press, so the normal item click does not also fire.
 */
package com.welrerio.bwcompanion.tracker.safezone;

import android.view.View;
import android.widget.AdapterView;

class SafeZoneLongClickListener implements AdapterView.OnItemLongClickListener {

    final SafeZoneListActivity activity;

    SafeZoneLongClickListener(SafeZoneListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        SafeZone safeZone = activity.safeZones.get(position);
        activity.toggleSelection(view, safeZone);

        return true;
    }
}

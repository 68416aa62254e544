/*
 * Handles a tap on a safe zone row. While any zone is selected, the tap adds or removes that row
 * from the selection. Otherwise it opens the editor for that zone with its id, its row position
 * and the device ids, under request code 1009.
 */
package com.welrerio.bwcompanion.tracker.safezone;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class SafeZoneItemClickListener implements AdapterView.OnItemClickListener {

    final SafeZoneListActivity activity;

    SafeZoneItemClickListener(SafeZoneListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A non-empty selection is what puts the list in selection mode, so taps then only change
        // the selection.
        if (activity.selectedSafeZones.size() > 0) {
            SafeZone safeZone = activity.safeZones.get(position);
            activity.toggleSelection(view, safeZone);
        } else {
            Intent intent = new Intent(activity.appContext, CreateSafeZoneActivity.class);
            intent.putExtra("_id", activity.safeZones.get(position).getId());
            // The position comes back in the editor's result, where onActivityResult uses it to
            // replace that row in place.
            intent.putExtra("safezone_clicked_position", position);
            intent.putExtra("deviceId", activity.deviceId);
            intent.putExtra("wearableId", activity.wearableId);
            activity.startActivityForResult(intent, 1009);
        }
    }
}

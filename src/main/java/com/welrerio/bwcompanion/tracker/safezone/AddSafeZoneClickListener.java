/*
 * Handles the add button on the safe zone list: while fewer than five zones exist, it leaves
 * selection mode and opens the editor for a new zone. Otherwise it shows an error snackbar. The
 * editor's result comes back to the list activity's onActivityResult under request code 1009,
 * which appends the new zone.
 */
package com.welrerio.bwcompanion.tracker.safezone;

import android.content.Intent;
import android.view.View;

import com.sprint.watchmego.R;

class AddSafeZoneClickListener implements View.OnClickListener {

    final SafeZoneListActivity activity;

    AddSafeZoneClickListener(SafeZoneListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // at most five safe zones per device
        if (activity.safeZones.size() < 5) {
            // Clearing the selection first means the list returns from the editor in normal mode,
            // not with stale highlighted rows.
            activity.exitSelectionMode();
            Intent intent = new Intent(activity.appContext, CreateSafeZoneActivity.class);
            // Position -1 marks a new zone; editing an existing row passes its index here instead.
            intent.putExtra("safezone_clicked_position", -1);
            intent.putExtra("deviceId", activity.deviceId);
            intent.putExtra("wearableId", activity.wearableId);
            activity.startActivityForResult(intent, 1009);
        } else {
            activity.showSnackbar(activity.getString(R.string.exceed_max_safezones_error));
        }
    }
}

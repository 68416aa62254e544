/*
 * Opens WatchSetupActivity from the adapter's context when the adapter's add item is clicked, with
 * no network check, unlike the wearable list screen's listener.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.Intent;
import android.view.View;

class AddWearableClickListener implements android.view.View.OnClickListener {

    final WearableAdapter adapter;

    AddWearableClickListener(WearableAdapter wearableAdapter) {
        adapter = wearableAdapter;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(adapter.context, WatchSetupActivity.class);
        adapter.context.startActivity(intent);
    }
}

/*
 * Opens WearableDetailActivity for the wearable id fixed at construction, passing it as the "_id"
 * extra; the detail screen must read that same key to find the wearable.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.Intent;
import android.view.View;

class WearableListItemClickListener implements android.view.View.OnClickListener {

    final WearableListActivity.WearableListAdapter owner;
    final String wearableId;

    WearableListItemClickListener(WearableListActivity.WearableListAdapter wearableListAdapter, String s) {
        owner = wearableListAdapter;
        wearableId = s;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(owner.activity.context, WearableDetailActivity.class);
        intent.putExtra("_id", wearableId);
        owner.activity.startActivity(intent);
    }
}

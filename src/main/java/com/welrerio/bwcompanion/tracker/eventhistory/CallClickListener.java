/*
 * Handles the call button on the location history screen. It builds an ACTION_CALL intent with a
 * tel: URI from the history's device phone number and starts it from that activity. If no activity
 * can take the intent, it only logs the error.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

class CallClickListener implements View.OnClickListener {

    final LocationHistory history;

    CallClickListener(LocationHistory locationHistory) {
        history = locationHistory;
    }

    @Override
    public void onClick(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + history.device.getPhoneNumber()));
            history.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}

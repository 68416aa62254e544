/*
 * Opens the user profile screen on click and then closes the activity's drawer, so the drawer is
 * shut when the user comes back.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.Intent;
import android.view.View;

class ProfileClickListener implements View.OnClickListener {
    final TrackerViewActivity activity;

    ProfileClickListener(TrackerViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity.context, UserProfileActivity.class));
        activity.closeDrawer();
    }
}

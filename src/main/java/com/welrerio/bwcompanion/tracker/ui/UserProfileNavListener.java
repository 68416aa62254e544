/*
 * Navigation click for the profile screen. While the update button is enabled it calls
 * showDiscardDialog; otherwise it finishes the activity directly.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.View;

class UserProfileNavListener implements View.OnClickListener {
    final UserProfileActivity activity;

    UserProfileNavListener(UserProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.updateButton.isEnabled())
            activity.showDiscardDialog();
        else
            activity.finish();
    }
}

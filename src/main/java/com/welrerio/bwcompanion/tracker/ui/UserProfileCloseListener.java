/*
 * Dialog button handler that finishes the user profile activity, closing the whole screen rather
 * than just the dialog.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;

class UserProfileCloseListener implements DialogInterface.OnClickListener {
    final UserProfileActivity activity;

    UserProfileCloseListener(UserProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.finish();
    }
}

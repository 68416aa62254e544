/*
 * Dialog click handler that closes the dialog and then starts an asynchronous logout through
 * LogoutManager, using the tracker screen's context and its logout progress text; it ignores which
 * button was pressed.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;

import com.sprint.watchmego.R;

import app.connection.LogoutManager;

class LogoutDialogListener implements DialogInterface.OnClickListener {
    final TrackerViewActivity activity;
    LogoutDialogListener(TrackerViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        new LogoutManager().logoutAsync(activity.context, activity.getString(R.string.logout_progress));
    }
}

/*
 * Positive-button handler for a settings logout confirmation: it closes the dialog, then starts
 * LogoutManager.logoutAsync with the activity and the logout progress text read through the
 * settings fragment.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.app.Activity;
import android.content.DialogInterface;

import app.connection.LogoutManager;

import com.sprint.watchmego.R;

class LogoutConfirmListener implements DialogInterface.OnClickListener
{
    final Activity activity;
    final SettingsActivity.SettingsFragment preferenceFragment;

    LogoutConfirmListener(SettingsActivity.SettingsFragment preferenceFragment,
                            Activity activity)
    {
        this.preferenceFragment = preferenceFragment;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        new LogoutManager().logoutAsync(activity, preferenceFragment.getString(R.string.logout_progress));
    }
}

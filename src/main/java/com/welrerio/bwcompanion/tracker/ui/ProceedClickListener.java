package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Proceed button of the login screen's permission dialog.
 */
class ProceedClickListener implements DialogInterface.OnClickListener {
    final EmailLoginActivity activity;
    final boolean showSettings;

    ProceedClickListener(EmailLoginActivity activity, boolean showSettings) {
        this.activity = activity;
        this.showSettings = showSettings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // After "never ask again" only the app's system settings page can grant the permissions;
        // otherwise the missing ones are requested again.
        if (showSettings) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
            activity.finish();
        } else {
            activity.requestPermissionsIfNeeded(activity.requiredPermissions());
        }
    }
}

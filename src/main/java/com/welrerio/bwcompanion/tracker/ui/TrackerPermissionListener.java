/*
 * Dialog click handler whose behavior is fixed at construction: with showSettings it opens this
 * app's system details page and finishes the tracker screen, otherwise it asks again for the
 * storage permissions with request code 100.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

class TrackerPermissionListener implements DialogInterface.OnClickListener {
    final TrackerViewActivity activity;
    final boolean showSettings;
    TrackerPermissionListener(TrackerViewActivity activity, boolean showSettings) {
        this.activity = activity;
        this.showSettings = showSettings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (showSettings) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package scheme with the app's own package name points the details page at this
            // app.
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);
            activity.finish();
        } else {
            activity.requestPermissionsIfNeeded(TrackerViewActivity.storagePermissions, 100);
        }
    }
}

/*
 * Starts a call to the kid on click: on API 23 and up only when the activity's permission check
 * for the clicked view returns true, and below that directly, since permissions there are granted
 * at install.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.os.Build;
import android.view.View;

class PermissionClickListener implements View.OnClickListener {
    final SmartMessagingActivity activity;

    PermissionClickListener(final SmartMessagingActivity act) {
        activity = act;
    }

    @Override
    public void onClick(final View v) {
        if (Build.VERSION.SDK_INT >= Build
                .VERSION_CODES.M) {
            if (activity.onItemAction(SmartMessagingActivity.callPermissions, v.getId
                    ())) {
                activity.callKids();
            }
        } else {
            activity.callKids();
        }
    }
}

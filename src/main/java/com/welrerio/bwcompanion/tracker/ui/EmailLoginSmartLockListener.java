package com.welrerio.bwcompanion.tracker.ui;

import android.content.IntentSender;

import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

/**
 * A {@link com.google.android.gms.tasks.OnCompleteListener} handling the result of saving
 * credentials in 'Google Smart Lock'.
 */
class EmailLoginSmartLockListener implements OnCompleteListener<Void> {
    final EmailLoginActivity activity;

    EmailLoginSmartLockListener(EmailLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<Void> task) {
        // When task.isSuccessful() holds, login starts at once. The same LoginTask also runs when saving has
        // no resolution, so login does not wait on Smart Lock in either case.
        if (task.isSuccessful()) {
            TrackerLog.error("EmailLoginActivity", "credential is already stored");
            activity.new LoginTask(activity.context).execute(new JSONObject[]{activity.loginRequest});
            return;
        }

        Exception e = task.getException();
        e.printStackTrace();
        if (e instanceof ResolvableApiException) {
            // Ask the user whether the credential should be saved.
            ResolvableApiException rae = (ResolvableApiException) e;
            try {
                TrackerLog.error("EmailLoginActivity", "prompting dialog to save credential", e);
                // The user's answer arrives in the activity's onActivityResult under request code
                // 3. This branch starts no login itself, and neither does the catch below.
                rae.startResolutionForResult(activity, EmailLoginActivity.RC_SAVE);
            } catch (IntentSender.SendIntentException exp) {
                // Could not resolve the request
                TrackerLog.error("EmailLoginActivity", "Failed to send resolution.", exp);
            }
        } else {
            // Request has no resolution
            TrackerLog.error("EmailLoginActivity", "'Smart lock' disabled for this app", e);
            activity.new LoginTask(activity.context).execute(new JSONObject[]{activity.loginRequest});
        }
    }
}

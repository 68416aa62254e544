package com.welrerio.bwcompanion.tracker.ui;

import android.content.IntentSender;

import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class EmailLoginCredentialListener implements OnCompleteListener<CredentialRequestResponse> {
    final EmailLoginActivity activity;

    EmailLoginCredentialListener(EmailLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<CredentialRequestResponse> task) {
        if (task.isSuccessful()) {
            // The credential was read without any user interaction.
            TrackerLog.info("EmailLoginActivity", "credentials retrieved successfully.");
            // This is the only path that fills the fields without user input; task.getResult().getCredential() is
            // handed to fillCredentials as is.
            activity.fillCredentials(task.getResult().getCredential());
            return;
        }

        Exception e = task.getException();
        e.printStackTrace();
        // ResolvableApiException must be tested before ApiException because it is a subclass;
        // swapping the branches would never show the picker.
        if (e instanceof ResolvableApiException) {
            // Let the user pick a credential.
            ResolvableApiException rae = (ResolvableApiException) e;
            try {
                // The picker's choice comes back to onActivityResult with request code 4, kept
                // apart from the save prompt's 3.
                rae.startResolutionForResult(activity, EmailLoginActivity.RC_READ);
            } catch (IntentSender.SendIntentException exp) {
                // Could not resolve the request
                TrackerLog.error("EmailLoginActivity", "Failed to show credentials picker dialog", exp);
            }
        } else if (e instanceof ApiException) {
            // The user must create an account or sign in manually.
            TrackerLog.error("EmailLoginActivity", "credential request failed", e);
        }
    }
}

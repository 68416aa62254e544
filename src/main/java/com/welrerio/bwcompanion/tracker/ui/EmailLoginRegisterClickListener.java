/*
 * Dialog button handler for the email login screen that opens the registration screen with a plain
 * intent, whichever button index is passed.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;
import android.content.Intent;

class EmailLoginRegisterClickListener implements DialogInterface.OnClickListener {
    final EmailLoginActivity activity;

    EmailLoginRegisterClickListener(EmailLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Intent regIntent = new Intent(activity, RegistrationActivity.class);
        activity.startActivity(regIntent);
    }
}

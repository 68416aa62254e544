/*
 * Dialog button handler that shows the disagree-terms string as a short-duration error through the
 * login activity. It neither dismisses the dialog nor finishes the activity itself.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import com.sprint.watchmego.R;

class DisagreeClickListener implements DialogInterface.OnClickListener {
    final EmailLoginActivity activity;

    DisagreeClickListener(EmailLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.showErrorMessage(activity.getString(R.string.disagree_terms_conditions),Toast.LENGTH_SHORT);
    }
}

/*
 * Checks the registration email when the keyboard's Done action fires, marking a blank address
 * with the empty error and a malformed one with the invalid-email error; other actions pass
 * without a check.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.sprint.watchmego.R;

class RegistrationEditorActionListener implements TextView.OnEditorActionListener {
    final RegistrationActivity activity;

    RegistrationEditorActionListener(RegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (i == EditorInfo.IME_ACTION_DONE) {
            String email = activity.emailEditText.getText();
            if (CommonUtils.isBlank(email)) {
                activity.emailEditText.setError(activity.getString(R.string.error_empty));
            } else if (!CommonUtils.isValidEmail(email)) {
                activity.emailEditText.setError(activity.getString(R.string.invalid_email));
            }
        }
        // Returning false leaves the action unconsumed, so the text view still runs its own
        // handling of it.
        return false;
    }
}

/*
 * Watches EmailLoginActivity's password field and, after each edit, turns the passwordEdit
 * visibility toggle on or off; the before and during callbacks are empty.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Offers the login password's visibility toggle only while the field has text.
 */
class PasswordTextWatcher implements TextWatcher {
    final EmailLoginActivity activity;

    PasswordTextWatcher(EmailLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The text is read back through passwordEdit instead of the Editable passed in: an empty
        // field turns the toggle off, any character turns it on.
        activity.passwordEdit.setPasswordVisibilityToggleEnabled(!activity.passwordEdit.getText().isEmpty());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}

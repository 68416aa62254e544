/*
 * Text watcher for the registration screen that, after any edit, reads the password and phone
 * fields from the activity rather than the changed text. It turns the password visibility toggle
 * on only while the password is non-empty, and enables the register button only when both fields
 * are non-empty, so the result is the same whichever field it watches.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

class RegistrationTextWatcher3 implements TextWatcher
{
    final RegistrationActivity activity;

    RegistrationTextWatcher3(RegistrationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        String passwordText = activity.passwordEditText.getText();
        String contactText = activity.phoneEditText.getText();
        if(!passwordText.isEmpty())
            activity.passwordEditText.setPasswordVisibilityToggleEnabled(true);
        else
            activity.passwordEditText.setPasswordVisibilityToggleEnabled(false);

        if(!TextUtils.isEmpty(contactText) && !TextUtils.isEmpty(passwordText))
            activity.registerButton.setEnabled(true);
        else
            activity.registerButton.setEnabled(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
}

/*
 * Resets email verification on each edit of the registration email: the phone and password fields
 * are disabled until the address is verified again. A valid address shows and enables the verify
 * button and allows a code to be resent; otherwise the verify button stays visible but disabled.
 * In both cases the verification code field is hidden. All state lives in RegistrationActivity's
 * package-visible fields.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.sprint.watchmego.R;

class RegistrationTextWatcher implements TextWatcher {
    final RegistrationActivity activity;

    RegistrationTextWatcher(RegistrationActivity registrationActivity) {
        activity = registrationActivity;
    }

    @Override
    public void afterTextChanged(Editable s) {

        // Any change to the email cancels a previous verification, and the phone and password
        // fields follow that flag.
        activity.verified = false;
        activity.phoneEditText.setEnabled(activity.verified);
        activity.passwordEditText.setEnabled(activity.verified);
        if (CommonUtils.isValidEmail(s)) {
            activity.verifyEmailButton.setVisibility(View.VISIBLE);
            activity.verifyEmailButton.setEnabled(true);
            activity.verificationCodeEditText.setVisibility(View.GONE);
            activity.verifyEmailButton.setTextColor(activity.getColor(R.color.white));

            activity.resendCodeAllowed = true;
            // On this path 0 is passed instead of a string resource, unlike the invalid-address
            // branch, which passes resend_code.
            activity.updateResendButton(0, false);

        } else {
            activity.verifyEmailButton.setEnabled(false);
            activity.verifyEmailButton.setTextColor(activity.getColor(R.color.disabled_text_color));
            activity.verificationCodeEditText.setVisibility(View.GONE);
            activity.verifyEmailButton.setVisibility(View.VISIBLE);
            activity.updateResendButton(R.string.resend_code, false);
        }
    }

    /**
     * This callback and onTextChanged are required by TextWatcher and do nothing here.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}

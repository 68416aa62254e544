package com.welrerio.bwcompanion.tracker.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.sprint.watchmego.R;

/**
 * A {@link TextWatcher} that switches the resend button between "verify" and "resend"
 * depending on whether a verification code has been entered.
 */

class RegistrationTextWatcher2 implements TextWatcher {
    final RegistrationActivity activity;

    RegistrationTextWatcher2(RegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Any entered code turns the button into a verify action and always enables it. Clearing
        // the field restores resend, enabled only while activity.resendCodeAllowed is true.
        if(!TextUtils.isEmpty(editable)){
            activity.updateResendButton(R.string.verify_code, true);
        } else{
            activity.updateResendButton(R.string.resend_code, activity.resendCodeAllowed);
        }
    }
}

package com.welrerio.bwcompanion.tracker.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Moves focus on to the next field once a digit is typed in code box three; DEL key listeners move it back.
 */
class VerifyCodeThreeWatcher implements TextWatcher
{
    final ForgotPwdActivity activity;

    VerifyCodeThreeWatcher(ForgotPwdActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        if (s.length() == 1)
            activity.verifyCodeFour.requestFocus();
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

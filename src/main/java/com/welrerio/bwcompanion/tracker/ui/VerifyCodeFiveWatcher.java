package com.welrerio.bwcompanion.tracker.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Moves focus on to the next field once a digit is typed in code box five; DEL key listeners move it back.
 */
class VerifyCodeFiveWatcher implements TextWatcher
{
    final ForgotPwdActivity activity;

    VerifyCodeFiveWatcher(ForgotPwdActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        if (s.length() == 1)
            activity.newPwdEditText.requestFocus();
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

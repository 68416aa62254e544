/*
 * A TextWatcher on ForgotPwdActivity's new password field that shows or hides the activity's
 * showNewPwdButton from the field length after each edit; the other two callbacks do nothing.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Shows the new password's show button only while the field has text.
 */
class NewPwdWatcher implements TextWatcher
{
    final ForgotPwdActivity activity;

    NewPwdWatcher(ForgotPwdActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // INVISIBLE rather than GONE keeps the button's space in the layout, so nothing shifts
        // when the first character appears or the last is deleted.
        activity.showNewPwdButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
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

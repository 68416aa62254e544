package com.welrerio.bwcompanion.tracker.ui;

import android.view.KeyEvent;
import android.view.View;

/**
 * This listener will set the focus to the verification code field
 * when the delete key is pressed from the keypad.
 */
class DeleteKeyFocusListener implements View.OnKeyListener
{
    final ForgotPwdActivity forgotPwdActivity;
    DeleteKeyFocusListener(ForgotPwdActivity activity) {
        forgotPwdActivity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Only key-down is handled, so one press moves focus once, even for the backspace key.
        if(event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (keyCode == KeyEvent.KEYCODE_DEL)
            {
                //this is for backspace
                forgotPwdActivity.verifyCodeOne.requestFocus();
            }
        }
        // Returning false lets the field still process the key itself.
        return false;
    }
}

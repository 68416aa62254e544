/*
 * Moves focus to the activity's verifyCodeFour field when Delete is pressed on the attached view.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.KeyEvent;
import android.view.View;

class ForgotPwdDeleteKeyListener implements View.OnKeyListener {
    final ForgotPwdActivity activity;
    ForgotPwdDeleteKeyListener(ForgotPwdActivity activity){
        this.activity = activity;
    }
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acts on key-down only, and returns false so the view still handles the key itself.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                activity.verifyCodeFour.requestFocus();
            }
        }
        return false;
    }
}

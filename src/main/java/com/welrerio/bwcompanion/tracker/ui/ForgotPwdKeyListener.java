/*
 * Key listener that moves focus to the activity's verifyCodeTwo field when the delete key goes
 * down, then returns false, so the key event still gets its normal handling.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.KeyEvent;
import android.view.View;

class ForgotPwdKeyListener implements View.OnKeyListener {
    final ForgotPwdActivity activity;

    ForgotPwdKeyListener(ForgotPwdActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                this.activity.verifyCodeTwo.requestFocus();
            }
        }
        return false;
    }
}

/*
 * When the delete key goes down in the field this listener watches, focus jumps back to the
 * activity's third verification-code field.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.KeyEvent;
import android.view.View;

class ForgotPwdKeyListener2 implements View.OnKeyListener {

    final ForgotPwdActivity activity;

    ForgotPwdKeyListener2 (ForgotPwdActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                activity.verifyCodeThree.requestFocus();
            }
        }
        // Returning false leaves the key event unconsumed, so normal handling still runs.
        return false;
    }
}

/*
 * Makes the password field of the email login screen follow its focus: enabled look while focused,
 * disabled look once focus leaves.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.View;

class EmailLoginFocusListener implements View.OnFocusChangeListener {
    final EmailLoginActivity activity;

    EmailLoginFocusListener(EmailLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (b) {
            activity.passwordEdit.applyEnabledStyle();
        } else {
            activity.passwordEdit.applyDisabledStyle();
        }
    }
}

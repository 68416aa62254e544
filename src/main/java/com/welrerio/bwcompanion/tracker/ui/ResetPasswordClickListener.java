/*
 * Sends taps on the reset button to submitPasswordReset, which validates the inputs and then sends
 * the request.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.View;

class ResetPasswordClickListener implements View.OnClickListener
{
    final ForgotPwdActivity activity;

    ResetPasswordClickListener(ForgotPwdActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        activity.submitPasswordReset();
    }
}

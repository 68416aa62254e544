/*
 * Dialog button listener that ignores the dialog and which button was pressed, and finishes the
 * held activity.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener
{
    final ForgotPwdActivity forgotPwdActivity;
    FinishOnClickListener(ForgotPwdActivity activity) {
        forgotPwdActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        forgotPwdActivity.finish();
    }
}

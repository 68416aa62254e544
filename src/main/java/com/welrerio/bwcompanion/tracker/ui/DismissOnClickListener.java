/*
 * Dialog button listener that only dismisses the dialog it was pressed on; the activity it holds
 * is left untouched.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;

class DismissOnClickListener implements DialogInterface.OnClickListener
{
    final ForgotPwdActivity forgotPwdActivity;
    DismissOnClickListener(ForgotPwdActivity activity) {
        forgotPwdActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

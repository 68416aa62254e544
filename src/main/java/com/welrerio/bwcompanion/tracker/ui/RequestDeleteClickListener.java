/*
 * Click listener that, on any tap, asks the RequestDeleteActivity to show its delete confirmation
 * dialog.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.View;

class RequestDeleteClickListener implements android.view.View.OnClickListener
{
    final RequestDeleteActivity activity;

    RequestDeleteClickListener(RequestDeleteActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        activity.showDeleteConfirmDialog();
    }
}

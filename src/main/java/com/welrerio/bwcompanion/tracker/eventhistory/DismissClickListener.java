package com.welrerio.bwcompanion.tracker.eventhistory;

import android.view.View;

/**
 * Cancel action of the location dialog; on click it calls dismiss on the fragment's dialog.
 */
class DismissClickListener implements View.OnClickListener {

    final LocationDialogFragment dialog;

    DismissClickListener(LocationDialogFragment locationDialogFragment) {

        dialog = locationDialogFragment;
    }

    /**
     * Closes the dialog before opening the external map, so the dialog is gone when control
     * returns.
     */
    @Override
    public void onClick(View v) {
        dialog.getDialog().dismiss();
    }
}

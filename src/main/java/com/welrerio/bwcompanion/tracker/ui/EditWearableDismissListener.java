/*
 * Finishes the EditWearableActivity on a dialog button click; neither the dialog nor the button
 * index is examined, so any button it is attached to closes the screen.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.DialogInterface;

class EditWearableDismissListener implements android.content.DialogInterface.OnClickListener {

    final EditWearableActivity activity;

    EditWearableDismissListener(EditWearableActivity editWearableActivity) {
        activity = editWearableActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.finish();
    }
}

/*
 * Opens the editor's type picker dialog when its view is clicked; the dialog must already be built
 * when the click arrives.
 */
package com.welrerio.bwcompanion.tracker.safezone;

import android.view.View;

class ShowDialogClickListener implements View.OnClickListener {

    final CreateSafeZoneActivity activity;

    ShowDialogClickListener(CreateSafeZoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.typeDialog.show();
    }
}

/*
 * Collapses the activity's bottom sheet when the attached view is clicked.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

class BottomSheetCollapseClickListener implements View.OnClickListener {
    final TrackerViewActivity activity;

    BottomSheetCollapseClickListener(TrackerViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // When the behavior is null the click does nothing.
        if (activity.bottomSheetBehavior != null) {
            activity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }
}

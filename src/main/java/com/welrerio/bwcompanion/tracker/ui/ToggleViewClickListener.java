/*
 * Flips the activity between TrackerViewFragment and TimelineFragment on each click, passing the
 * target's class name to switchView after setBottomSheetExpanded(false).
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.View;

import com.welrerio.bwcompanion.tracker.eventhistory.TimelineFragment;

class ToggleViewClickListener implements View.OnClickListener {
    final TrackerViewActivity activity;

    ToggleViewClickListener(TrackerViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setBottomSheetExpanded(false);
        // Any other content, including none, switches to TrackerViewFragment.
        if (activity.contentFragment instanceof TrackerViewFragment) {
            activity.switchView(TimelineFragment.class.getName());
        }else{
            activity.switchView(TrackerViewFragment.class.getName());
        }
    }
}

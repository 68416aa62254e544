/*
 * Ties the activity's bottom sheet to the views around it: state changes keep the sheet collapsed
 * in view mode 1 and reset its peek height, and slide offsets set the scale and fade of the
 * overlay views.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.sprint.watchmego.R;

class BottomSheetStateListener extends BottomSheetBehavior.BottomSheetCallback {
    final TrackerViewActivity activity;
    BottomSheetStateListener(TrackerViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateChanged(View view, int newState) {
        // Checks the behavior's current state, not newState: in view mode 1 any drag is sent back
        // to collapsed.
        if (activity.viewMode == 1 && activity.bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_DRAGGING) {
            activity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }else {
            if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                activity.bottomSheetBehavior.setPeekHeight(activity.mResources.getDimensionPixelSize(R.dimen.bottom_sheet_peek));
            }
        }
    }

    @Override
    public void onSlide(View view, float slideOffset) {
        // Offset 0 gives the image, blur and details alpha 0 and the list alpha 1, and offset 0.5
        // gives half of each; duration 0 applies every value at once.
        activity.selectedWearableImage.animate().scaleX(slideOffset).scaleY(slideOffset).setDuration(0).start();
        activity.selectedWearableImage.animate().alpha(slideOffset).setDuration(0).start();
        activity.blurView.animate().alpha(slideOffset).setDuration(0).start();
        activity.wearableListView.animate().alpha(1 - slideOffset).setDuration(0).start();
        activity.bottomDetailsInfo.animate().alpha(slideOffset).setDuration(0).start();
        // Only a fully expanded sheet makes the blur clickable and hides the list.
        if (slideOffset == 1.0f) {
            activity.blurView.setClickable(true);
            activity.wearableListView.setVisibility(View.INVISIBLE);
        } else {
            activity.blurView.setClickable(false);
            activity.wearableListView.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Reacts to the manual-entry bottom sheet on the QR scan screen. When the sheet is fully expanded,
 * the activity decides whether submit is enabled. Dragging or collapsing disables submit and hides
 * the keyboard, while settling and other states change nothing.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.sprint.watchmego.R;

class QRCodeSheetCallback extends BottomSheetBehavior.BottomSheetCallback {
    final QRCodeScanActivity activity;

    QRCodeSheetCallback(QRCodeScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateChanged(View bottomSheet, int newState) {
        switch (newState) {
            case BottomSheetBehavior.STATE_SETTLING:
                break;
            case BottomSheetBehavior.STATE_EXPANDED:
                activity.updateSubmitButton();
                break;
            case BottomSheetBehavior.STATE_DRAGGING:
            case BottomSheetBehavior.STATE_COLLAPSED:
                activity.submitButton.setEnabled(false);
                activity.hideKeyboard();
                break;

        }

    }

    @Override
    public void onSlide(View bottomSheet, float slideOffset) {
        activity.manualEntryLayout.setVisibility(View.VISIBLE);

        // Cross-fades the two layouts by slide offset and switches the title at the halfway point.
        // For example, offset 0.3 gives manual entry alpha 0.3, the swipe hint 0.7 and the scan
        // title; an offset of 0.5 or more gives the manual title.
        if (slideOffset >= 0.5) {
            activity.toolbar.setTitle(activity.getString(R.string.qr_manual_title));
        } else {
            activity.toolbar.setTitle(activity.getString(R.string.qr_screen_toolbar_text));
        }
        activity.manualEntryLayout.setAlpha(slideOffset);
        activity.swipeUpLayout.setAlpha(1.0f - slideOffset);

    }
}

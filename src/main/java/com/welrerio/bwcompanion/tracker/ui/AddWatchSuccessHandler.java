package com.welrerio.bwcompanion.tracker.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.sprint.watchmego.R;

/**
 * Drives the add-watch result screen from message codes 1 to 4, handled on this handler's thread;
 * any other code is ignored.
 */
class AddWatchSuccessHandler extends Handler {

    final AddWatchSuccessActivity activity;

    AddWatchSuccessHandler(AddWatchSuccessActivity addWatchSuccessActivity) {
        activity = addWatchSuccessActivity;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            default: {
                break;
            }
            // Hides the title and subtitle first, so the headings are off screen while the sync
            // for wearableId runs.
            case 1: {
                activity.successInfoText.setVisibility(View.INVISIBLE);
                activity.loginImage.setVisibility(View.INVISIBLE);
                activity.showNextTracker(activity.wearableId);
                break;
            }
            // Shows the spinner and the watch image together with the progress text.
            case 2: {
                activity.importWatchButton.setVisibility(View.GONE);
                activity.importSkipButton.setVisibility(View.GONE);
                activity.updateProgress.setVisibility(View.VISIBLE);
                activity.downloadImageView.setVisibility(View.GONE);
                activity.importRetryButton.setVisibility(View.INVISIBLE);
                activity.downloadImage.setVisibility(View.VISIBLE);
                activity.waitText.setText(activity.importProgressMessage);
                break;
            }
            // Import-failure layout: the spinner gives way to the fail image, the buttons come
            // back, and the failure message gets its own colour.
            case 3: {
                activity.updateProgress.setVisibility(View.GONE);
                activity.failImage.setVisibility(View.VISIBLE);
                activity.downloadImageView.setVisibility(View.GONE);
                activity.importRetryButton.setVisibility(View.VISIBLE);
                activity.importSkipButton.setVisibility(View.VISIBLE);
                activity.downloadImage.setVisibility(View.GONE);
                activity.importMessageText.setVisibility(View.VISIBLE);
                activity.importMessageText.setText(R.string.import_fail_message);
                activity.importMessageText.setTextColor(activity.getResources().getColor(R.color.import_fail_color));
                activity.waitText.setText(R.string.import_error);
                break;
            }
            // Undoes what code 3 sets: fail image hidden, default text back in black, skip button
            // hidden.
            case 4:{
                activity.failImage.setVisibility(View.GONE);
                activity.importMessageText.setText(activity.getString(R.string.import_message, activity.childName));
                activity.importMessageText.setTextColor(activity.getResources().getColor(R.color.black));
                activity.importSkipButton.setVisibility(View.GONE);
            }
        }
    }
}

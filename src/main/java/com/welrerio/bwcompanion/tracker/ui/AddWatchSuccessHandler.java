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
            // for deviceId runs.
            case 1: {
                activity.titleView.setVisibility(View.INVISIBLE);
                activity.subtitleView.setVisibility(View.INVISIBLE);
                activity.startWatchSync(activity.deviceId);
                break;
            }
            // Shows the spinner and the retry button together with the text held in errorMessage.
            case 2: {
                activity.startButton.setVisibility(View.GONE);
                activity.skipButton.setVisibility(View.GONE);
                activity.spinnerView.setVisibility(View.VISIBLE);
                activity.extraView.setVisibility(View.GONE);
                activity.secondaryButton.setVisibility(View.INVISIBLE);
                activity.retryButton.setVisibility(View.VISIBLE);
                activity.statusText.setText(activity.errorMessage);
                break;
            }
            // Import-failure layout: the spinner gives way to the progress view, the buttons come
            // back, and the failure message gets its own colour.
            case 3: {
                activity.spinnerView.setVisibility(View.GONE);
                activity.progressView.setVisibility(View.VISIBLE);
                activity.extraView.setVisibility(View.GONE);
                activity.secondaryButton.setVisibility(View.VISIBLE);
                activity.buttonLayout.setVisibility(View.VISIBLE);
                activity.retryButton.setVisibility(View.GONE);
                activity.messageView.setVisibility(View.VISIBLE);
                activity.messageView.setText(R.string.import_fail_message);
                activity.messageView.setTextColor(activity.getResources().getColor(R.color.import_fail_color));
                activity.statusText.setText(R.string.import_error);
                break;
            }
            // Undoes what code 3 sets: progress hidden, default text back in black, button row
            // hidden.
            case 4:{
                activity.progressView.setVisibility(View.GONE);
                activity.messageView.setText(activity.defaultMessage);
                activity.messageView.setTextColor(activity.getResources().getColor(R.color.black));
                activity.buttonLayout.setVisibility(View.GONE);
            }
        }
    }
}

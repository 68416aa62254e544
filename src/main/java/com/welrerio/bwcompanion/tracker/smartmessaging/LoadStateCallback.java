/*
 * Passes the adapter's loading flag straight to the activity's toggleEmptyView, so the empty view
 * follows the loading state.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

class LoadStateCallback implements MessageAdapter.LoadStateListener {
    final SmartMessagingActivity activity;

    LoadStateCallback(final SmartMessagingActivity act) {
        this.activity = act;
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        activity.toggleEmptyView(loading);
    }
}

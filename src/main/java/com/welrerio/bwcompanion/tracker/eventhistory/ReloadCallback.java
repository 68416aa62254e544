/*
 * Forwards the finished-loading signal to the fragment's interaction, if one is set.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

class ReloadCallback implements RecordListener.Callback {

    final TimelineFragment owner;

    ReloadCallback(TimelineFragment f) {
        owner = f;
    }

    @Override
    public void onDone() {
        if (owner.interaction != null)
            owner.interaction.onDone();
    }
}

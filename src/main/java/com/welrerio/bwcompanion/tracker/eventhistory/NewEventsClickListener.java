/*
 * Handles taps on the timeline's new-events banner by clearing the owning fragment's pending
 * count, hiding the banner and scrolling the list back to its first row.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import android.view.View;

class NewEventsClickListener implements View.OnClickListener {

    final TimelineFragment owner;

    NewEventsClickListener(TimelineFragment parentFragment) {
        this.owner = parentFragment;
    }

    @Override
    public void onClick(View v) {
        // Zeroing the count means the next refresh batch starts the banner total from scratch.
        owner.newEventCount = 0;
        owner.newEventsView.setVisibility(View.GONE);
        owner.recyclerView.scrollToPosition(0);
    }
}

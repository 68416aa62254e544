/*
 * Restarts the timeline from its first page on a swipe-to-refresh, clearing the new-event banner
 * and count first.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welrerio.bwcompanion.tracker.ui.BaseTrackerFragment;

class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    final TimelineFragment owner;

    RefreshListener(TimelineFragment f) {
        owner = f;
    }

    @Override
    public void onRefresh() {
        owner.newEventsView.setVisibility(View.GONE);
        owner.newEventCount = 0;
        // Page argument 1 asks for the first page; the filter id goes along only when the fragment
        // mode is 2, otherwise null.
        owner.loader.loadEventsPage(owner.getActivity(),
                (BaseTrackerFragment.mode == 2) ? owner.filterId : null,
                1,
                owner.new TimelineLoadCallback());
    }
}

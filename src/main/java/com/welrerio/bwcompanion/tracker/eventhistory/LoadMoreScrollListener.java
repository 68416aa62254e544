package com.welrerio.bwcompanion.tracker.eventhistory;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.welrerio.bwcompanion.tracker.ui.BaseTrackerFragment;
import com.welrerio.bwcompanion.tracker.utils.EndlessScrollListener;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;

/**
 * Loads the next page when scrolling nears the end of the list, unless a refresh is already
 * showing.
 */
class LoadMoreScrollListener extends EndlessScrollListener {

    final TimelineFragment owner;

    LoadMoreScrollListener(TimelineFragment f, LinearLayoutManager l) {
        super(l);
        owner = f;
    }

    @Override
    public void onLoadMore(int currentPage) {
        TrackerLog.info(TimelineFragment.TAG, "Request for load more at " + currentPage);
        // Skipped while the refresh spinner is visible, so a page load does not start during a
        // refresh.
        if (owner.refreshProgress.getVisibility() == View.VISIBLE)
            return;
        // The filter id is passed only when the mode is 2
        String id = (BaseTrackerFragment.mode == 2) ? owner.filterId : null;
        owner.loader.loadEventsPage(owner.getActivity(), id,
                3, owner.new TimelineLoadCallback());
    }

    @Override
    public void onScrolledToTop() {

        // Back at the top, the new-event count is reset and its banner hidden.
        owner.newEventCount = 0;
        owner.newEventsView.setVisibility(View.GONE);
    }
}

package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows the progress bar while the list is scrolled during the initial load. It never hides it;
 * NotifyDataChangedTask hides it after load types 1 and 2.
 */
class ScrollVisibilityListener extends RecyclerView.OnScrollListener {
    final MessageAdapter adapter;

    /**
     * Instantiates a new scroll visibility listener.
     *
     * @param adapter the adapter
     */
    ScrollVisibilityListener(MessageAdapter adapter)
    {
        this.adapter = adapter;
    }

    /**
     * Shows the progress indicator while the initial load type is active.
     *
     * @param recyclerView the recycler view
     * @param dx           the dx
     * @param dy           the dy
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Reads the adapter's own RecyclerView, not the recyclerView argument.
        LinearLayoutManager layoutManager = (LinearLayoutManager) adapter.recyclerView.getLayoutManager();
        //show progress bar indicator when the layout manager reports at most one item and the initial load type is active
        if (layoutManager == null)
        {
            return;
        }
        int itemCount = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (itemCount <= 1 && MessageAdapter.lastLoadedPosition == 0 && adapter.progressBar != null)
        {
            adapter.progressBar.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * RecyclerView scroll listener that asks its subclass to load more items near the end of the list
 * and reports when the top is visible. onScrolled stores the latest vertical delta, and
 * onScrollStateChanged reads it when a fling starts settling. A load therefore fires only after a
 * downward scroll. Subclasses supply onLoadMore and onScrolledToTop.
 */
package com.welrerio.bwcompanion.tracker.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private final LinearLayoutManager layoutManager;
    /**
     * Starts at 0, so no load can fire before the first onScrolled call reports movement.
     */
    private int scrollDy = 0;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        if (layoutManager == null)
            throw new IllegalArgumentException(
                    "LayoutManager instance can not be null :" + layoutManager);
        this.layoutManager = layoutManager;
    }

    protected boolean isNearEnd() {
        // Holds the count of attached child views; adding the first visible position gives the
        // index just past the last shown item.
        int firstVisible = layoutManager.getChildCount();
        int lastVisible = firstVisible + layoutManager.findFirstVisibleItemPosition();
        int total = layoutManager.getItemCount();

        // Example: firstVisible 20, first visible position 10 and total 30 give lastVisible 30, so this is true.
        return (total <= lastVisible);
    }

    /**
     * Receives the last visible position at the moment the fling began settling.
     */
    public abstract void onLoadMore(int oldTotal);

    public abstract void onScrolledToTop();

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Only SCROLL_STATE_SETTLING counts, so a drag that stops without a fling never triggers a
        // load.
        if (newState == RecyclerView.SCROLL_STATE_SETTLING && isNearEnd() && scrollDy > 0) {
            onLoadMore(layoutManager.findLastVisibleItemPosition());
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        scrollDy = dy;

        // Runs on every scroll callback while the first visible position is 0, so onScrolledToTop may fire repeatedly.
        if (layoutManager.findFirstVisibleItemPosition() == 0)
            onScrolledToTop();
    }
}

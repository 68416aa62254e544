/*
 * One-shot layout listener. On the first global layout it unregisters itself, so later layout
 * passes report nothing. It then passes the view's measured height to the fragment's zoom listener
 * if one is set.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.View;
import android.view.ViewTreeObserver;

class FragmentLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final AbstractMapFragment fragment;
    final View view;

    FragmentLayoutListener(AbstractMapFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (fragment.zoomListener != null) {
            fragment.zoomListener.onZoomChanged(view.getHeight());
        }
    }
}

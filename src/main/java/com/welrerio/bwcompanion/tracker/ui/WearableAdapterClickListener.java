/*
 * Rebinds every row of the adapter, then hands the position captured at bind time and the holder's
 * row view to the adapter's itemClickListener, which must already be set.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class WearableAdapterClickListener implements android.view.View.OnClickListener {
    WearableAdapterClickListener(WearableAdapter wearableAdapter, int i, RecyclerView.ViewHolder viewHolder) {
        adapter = wearableAdapter;
        position = i;
        holder = viewHolder;
    }

    @Override
    public void onClick(View view) {
        adapter.notifyDataSetChanged();
        adapter.itemClickListener.onItemClick(position, holder.itemView);
    }

    final int position;
    final RecyclerView.ViewHolder holder;
    final WearableAdapter adapter;
}

/*
 * Supplies a RecyclerView strip of wearables: every position but the last shows a wearable icon
 * loaded with Glide, and the last shows an add button that opens watch setup. The list and the
 * CompanionCache session are held by reference from the constructor, and the session decides which
 * icons are highlighted. Icon clicks refresh the whole strip and report the position and row view
 * to the OnItemClickListener set through setItemClickListener, while markNotified changes one
 * entry's flag and redraws.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.welrerio.bwcompanion.tracker.utils.CircularBorderImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.sprint.watchmego.R;

import app.core.wearable.device.model.CompanionCache;
import app.core.wearable.device.model.TrackerEventData;

import java.util.ArrayList;
import java.util.Iterator;

public class WearableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives the bound position and the row's root view of a clicked wearable icon.
     */
    public interface OnItemClickListener {

        public abstract void onItemClick(int i, View view);
    }

    private class AddViewHolder extends RecyclerView.ViewHolder {

        CircularBorderImageView addIcon;

        public AddViewHolder(View itemView) {
            super(itemView);
            addIcon = (CircularBorderImageView)itemView.findViewById(R.id.addIcon);

        }


    }

    private class WearableViewHolder extends RecyclerView.ViewHolder {

        CircularBorderImageView icon;
        ImageView notificationIcon;

        public WearableViewHolder(View itemView) {
            super(itemView);

            icon = (CircularBorderImageView)itemView.findViewById(R.id.wearable_icon);
            notificationIcon = (ImageView)itemView.findViewById(R.id.notification_icon);


        }

    }


    public WearableAdapter(Context context, ArrayList<TrackerEventData> wearableList, CompanionCache session){
        this.context = context;
        wearables = wearableList;
        this.session = session;
    }

    @Override
    public int getItemCount() {
        return wearables.size();
    }

    // The last position holds the "add wearable" item.
    @Override
    public int getItemViewType(int i) {
        // The last entry of wearables is drawn as the add item instead of its data, so the list
        // needs a trailing entry for it; with three entries, positions 0 and 1 are wearables and 2
        // is the add button.
        return i != wearables.size() - 1 ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int i) {
        if (viewholder.getItemViewType() == 0) {
            WearableViewHolder wearableHolder = (WearableViewHolder)viewholder;
            TrackerEventData item = wearables.get(i);
            // Glide loads the icon URL with a circle crop, showing the default watch drawable
            // while loading and on error.
            RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(item.getIconUrl());
            requestBuilder.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform().placeholder(R.drawable.ic_default_watch).error(R.drawable.ic_default_watch));
            requestBuilder.into(wearableHolder.icon);
            viewholder.itemView.setTag(item.getId());
            if (item.hasNotification())
                wearableHolder.notificationIcon.setVisibility(0);
            else
                wearableHolder.notificationIcon.setVisibility(8);
            // In viewMode 1 every wearable is highlighted and selectedMember is not read;
            // otherwise only the one whose id matches the selected member is, and the rest get the
            // default border, normal scale and 0.6 alpha. Zero duration applies the scale at once.
            if (session.viewMode == 1 || session.selectedMember.getId().equals(item.getId())) {
                wearableHolder.icon.setBorderColor(item.getBorderColor());
                wearableHolder.icon.animate().scaleX(1.2F).scaleY(1.2F).setDuration(0L).start();
                wearableHolder.itemView.setAlpha(1.0F);
            } else {
                wearableHolder.icon.setBorderColor(context.getResources().getColor(R.color.device_default_background_color));
                wearableHolder.icon.animate().scaleX(1.0F).scaleY(1.0F).setDuration(0L).start();
                wearableHolder.itemView.setAlpha(0.6F);
            }
            // A new listener per bind captures position i; it calls itemClickListener directly, so
            // that must be set before an icon is clicked.
            wearableHolder.icon.setOnClickListener(new WearableAdapterClickListener(this, i, viewholder));
        } else {
            ((AddViewHolder)viewholder).addIcon.setOnClickListener(new AddWearableClickListener(this));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewgroup, int i) {
        if (i == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.bottom_wearable_item_view, viewgroup, false);
            return new WearableViewHolder(view);
        } else {
            View view1 = LayoutInflater.from(context).inflate(R.layout.bottom_add_item_view, viewgroup, false);
            return new AddViewHolder(view1);
        }
    }

    /**
     * Updates the first non-null entry whose id equals s and redraws the whole list; later
     * duplicates are untouched, and with no match nothing changes and no redraw happens.
     */
    public void markNotified(String s, boolean notified) {
        Iterator<TrackerEventData> iterator = wearables.iterator();
        do {
            if (!iterator.hasNext())
                break;
            TrackerEventData item = iterator.next();
            if (item != null && item.getId().equals(s)) {
                item.setNotified(notified);
                notifyDataSetChanged();
                return;
            }
        } while (true);
    }

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    Context context;
    private ArrayList<TrackerEventData> wearables;
    private CompanionCache session;
    OnItemClickListener itemClickListener;
}

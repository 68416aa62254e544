/*
 * Shows the paired watches as a vertical list. onCreate wires the views and the add button once.
 * Each onResume reloads the watches from UgsDBHelper.getWatches, installs a new adapter and shows
 * the empty-state text when there are none. The adapter binds each UserInfo to a row and loads its
 * photo with Glide as a circular crop, showing a default drawable while loading and on error.
 * showSnackbar is package-visible and posts a long message over the root layout.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;

import java.util.ArrayList;

import app.core.wearable.device.model.UserInfo;

/**
 * The drawer's watch list: one row per paired watch, read from the local database. A row opens
 * WearableDetailActivity for that watch ("_id"); the add button opens the watch setup.
 */
public class WearableListActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate and read by the adapter for inflating rows and for Glide. It is null
     * until onCreate runs.
     */
    Context context;
    private View rootLayout;
    private RecyclerView listView;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wearable_list);
        // Must be set before onResume builds the adapter, because the adapter reads
        // activity.context.
        context = this;
        // getSupportActionBar returns null when the theme has no action bar. In that case the
        // title and the up arrow are skipped.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.wearable_list_title));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        rootLayout = findViewById(R.id.wearable_list_root);
        emptyView = (TextView) findViewById(R.id.wearable_list_empty);
        listView = (RecyclerView) findViewById(R.id.wearable_list_recycler);
        // A RecyclerView shows no rows without a layout manager. A vertical LinearLayoutManager
        // stacks one row per line.
        listView.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.wearable_list_add).setOnClickListener(new WearableListClickListener(this));
    }

    /**
     * The list is read again on every resume, so a watch removed or renamed on the detail screens
     * shows up at once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ArrayList<UserInfo> watches = UgsDBHelper.getWatches(context);
        // A fresh adapter replaces the old one, so the rows always reflect this snapshot of the
        // database.
        listView.setAdapter(new WearableListAdapter(this, watches));
        // The empty text shows only when the list has zero watches, for example after the last one
        // is removed.
        emptyView.setVisibility(watches.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home. It acts like the back key
        // and consumes the event; any other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs rootLayout, so it works only after onCreate has run.
     */
    final void showSnackbar(String message) {
        Snackbar.make(rootLayout, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * One row per watch: photo, name and phone. The row keeps the watch id for its click listener.
     */
    static class WearableListAdapter extends RecyclerView.Adapter<WearableListAdapter.RowHolder> {
        /**
         * Package-visible. It supplies the context for inflating rows and loading photos.
         */
        final WearableListActivity activity;
        /**
         * Held as passed. getItemCount and onBindViewHolder both index into it, so its size
         * decides the row count.
         */
        private final ArrayList<UserInfo> watches;

        WearableListAdapter(WearableListActivity activity, ArrayList<UserInfo> watches) {
            this.activity = activity;
            this.watches = watches;
        }

        static class RowHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView name;
            TextView phone;

            RowHolder(View itemView) {
                super(itemView);
                // The child views are looked up once per holder, so binding a recycled row does
                // not search the view tree again.
                icon = (ImageView) itemView.findViewById(R.id.wearable_item_icon);
                name = (TextView) itemView.findViewById(R.id.wearable_item_name);
                phone = (TextView) itemView.findViewById(R.id.wearable_item_phone);
            }
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The parent is passed so the item layout's params apply. attachToRoot is false
            // because RecyclerView adds the view itself.
            View view = LayoutInflater.from(activity.context).inflate(R.layout.wearable_list_item, parent, false);
            return new RowHolder(view);
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            UserInfo watch = watches.get(position);
            holder.name.setText(watch.getName());
            holder.phone.setText(watch.getPhone());
            RequestBuilder<Drawable> request = Glide.with(activity.context).load(watch.getPhotoUrl());
            // The circle crop rounds the photo, and the default watch drawable shows while the
            // image loads and when the load fails.
            request.apply(RequestOptions.circleCropTransform()
                    .placeholder(R.drawable.ic_default_watch)
                    .error(R.drawable.ic_default_watch));
            // into() replaces any earlier load still pending on this recycled ImageView, so an old
            // photo cannot land on the new row.
            request.into(holder.icon);
            // A new listener is set on every bind, so a recycled row carries the id of the watch
            // it now shows rather than the previous one.
            holder.itemView.setOnClickListener(new WearableListItemClickListener(this, watch.getId()));
        }

        @Override
        public int getItemCount() {
            return watches.size();
        }
    }
}

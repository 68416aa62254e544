/*
 * Shows the safe zones of one device, loaded from the local database, in a list with an add button
 * and an info banner shown when the list is empty. A long press or, once something is selected, a
 * tap puts zones into a selection. The selection switches the toolbar to a count and a delete
 * action, and deleting calls the web service per zone in a background task. New and edited zones
 * come back from the editor through onActivityResult. Result code 5 means the device was removed,
 * and it is passed up to the caller before this screen closes. The zone list is shared with the
 * adapter, so every change is followed by notifyDataSetChanged.
 */
package com.welrerio.bwcompanion.tracker.safezone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.connection.DeviceForgetter;
import app.connection.MessageKeys;
import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.ui.TrackerViewActivity;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeZoneListActivity extends AppCompatActivity {
    private FloatingActionButton addButton;

    private TextView bannerText;
    private ImageView bannerImage;
    Context appContext;
    private RelativeLayout rootLayout;
    /**
     * The delete item's visibility doubles as the selection-mode flag read by onBackPressed.
     */
    private MenuItem deleteMenuItem, trackerMenuItem;
    /**
     * The same list instance is handed to the adapter in onCreate, so it must be changed in place
     * and never reassigned.
     */
    ArrayList<SafeZone> safeZones = new ArrayList<SafeZone>();
    /**
     * Zones the user has marked; a non-empty list means selection mode.
     */
    ArrayList<SafeZone> selectedSafeZones = new ArrayList<SafeZone>();
    private SafeZoneAdapter safeZoneAdapter;
    private ListView listView;
    private int deleteToolbarColor, primaryColor, selectedColor;

    String deviceId, wearableId;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1009 && safeZoneAdapter != null) {
                if (safeZones != null) {
                    // The editor must return the zone object, and for an update, the row position;
                    // with the default -1, set would throw.
                    SafeZone szone = (SafeZone) data.getSerializableExtra("safezone_object");
                    boolean isUpdate = data.getBooleanExtra("safezone_is_update", false);
                    int pos = data.getIntExtra("safezone_clicked_position", -1);

                    if (isUpdate) {
                        safeZones.set(pos, szone);
                    } else {
                        safeZones.add(szone);
                    }
                }

                // Leaving selection mode also calls notifyDataSetChanged, which redraws the added
                // or replaced row.
                exitSelectionMode();

                // The banner shows only when no zones remain, for example after the list goes from
                // one zone to none.
                setBannerVisible(safeZones.size() > 0 ? false : true);

            }
        } else if (resultCode == 5) {
            // the device was removed, pass the result on
            setResult(5);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // In selection mode, back only clears the selection; a second back closes the screen.
        if (deleteMenuItem.isVisible()) {
            exitSelectionMode();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safe_zone);
        appContext = this;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Sets the title through the support action bar; the null check above guards the case
            // where this screen has none.
            getSupportActionBar().setTitle(R.string.text_safezone);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        listView = (ListView) findViewById(R.id.safe_zone_list_view);
        bannerText = (TextView) findViewById(R.id.safezone_banner_text);
        bannerImage = (ImageView) findViewById(R.id.safezone_info_banner);
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        addButton = (FloatingActionButton) findViewById(R.id.fab);

        deleteToolbarColor =  ContextCompat.getColor(appContext, R.color.safezone_delete_toolbar);
        primaryColor =  ContextCompat.getColor(appContext, R.color.settings_primary_color);
        selectedColor =  ContextCompat.getColor(appContext, R.color.safezone_delete_selected);

        if (getIntent() != null) {
            deviceId = getIntent().getStringExtra("deviceId");
            wearableId = getIntent().getStringExtra("wearableId");
            // The caller's zone count decides the banner before the database load finishes, so the
            // banner does not flash while loading.
            int banner_count = getIntent().getIntExtra("safezone_count", 0);

            setBannerVisible(banner_count > 0 ? false : true);
        }

        addButton.setOnClickListener(new AddSafeZoneClickListener(this));

        // The adapter is created after this call, but onPostExecute runs later on the main thread,
        // after onCreate has returned, so the adapter exists by then.
        new LoadSafeZonesTask(appContext, deviceId).execute();

        safeZoneAdapter = new SafeZoneAdapter(appContext, safeZones);
        listView.setAdapter(safeZoneAdapter);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setOnItemLongClickListener(onItemLongClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_delete_safezone, menu);
        deleteMenuItem = menu.findItem(R.id.delete_safezone);
        trackerMenuItem = menu.findItem(R.id.tracker);
        // The menu starts outside selection mode: delete hidden, tracker shown.
        deleteMenuItem.setVisible(false);
        trackerMenuItem.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.delete_safezone) {
            // Deleting needs the network because each zone is removed through the web service.
            if (CommonUtils.isNetworkConnected(appContext)) {
                AlertDialog.Builder deleteDialog = new AlertDialog.Builder(appContext);
                deleteDialog.setTitle(getString(R.string.delete_safe_zone));
                deleteDialog.setMessage(getString(R.string.delete_safezone_alert_message));
                deleteDialog.setPositiveButton(getString(R.string.ok), new DeleteConfirmListener(this));
                deleteDialog.setCancelable(true);
                deleteDialog.setNegativeButton(getString(R.string.cancel), null);
                deleteDialog.create().show();
            } else {
                showSnackbar(getString(R.string.no_internet));
            }
        } else if (itemId == R.id.tracker) {
            Intent trackerIntent = new Intent(appContext, TrackerViewActivity.class);
            trackerIntent.putExtra("wearableId", wearableId);
            // The singleView action asks the tracker screen to show only this wearable.
            trackerIntent.setAction("singleView");
            startActivity(trackerIntent);
        } else {
            // Any other item, such as the home arrow, behaves like back, so it first leaves
            // selection mode.
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns the screen to normal mode: it redraws rows, which resets their highlight, empties
     * the selection, restores the title and swaps the delete item for the tracker item. The null
     * checks cover calls made before the options menu exists.
     */
    final void exitSelectionMode() {
        safeZoneAdapter.notifyDataSetChanged();
        selectedSafeZones.clear();
        getSupportActionBar().setTitle(R.string.text_safezone);

        if (deleteMenuItem != null)
            deleteMenuItem.setVisible(false);

        if (trackerMenuItem != null)
            trackerMenuItem.setVisible(true);
    }

    final void toggleSelection(View view, SafeZone zone) {
        // SafeZone has no equals of its own, so this matches the exact object taken from the list.
        if (selectedSafeZones.contains(zone)) {
            selectedSafeZones.remove(zone);
            view.setBackgroundColor(Color.TRANSPARENT);
        } else {
            selectedSafeZones.add(zone);
            view.setBackgroundColor(selectedColor);
        }

        if (selectedSafeZones.size() > 0) {
            // The toolbar title shows the number selected, for example "2" after two rows are
            // marked.
            getSupportActionBar().setTitle("" + selectedSafeZones.size());
            deleteMenuItem.setVisible(true);
            trackerMenuItem.setVisible(false);
        } else {
            // Unselecting the last zone leaves selection mode entirely.
            exitSelectionMode();
        }
    }

    /**
     * Deletes the given zones one by one through the web service on a background thread, then
     * updates the list on the main thread. Its zone list is the activity's selection list itself,
     * not a copy.
     */
    class DeleteSafeZonesTask extends AsyncTask<Void, Void, TrackerInfo> {

        /**
         * Shadows the activity's own zone list; in this class, the plain name means the zones to
         * delete.
         */
        ArrayList<SafeZone> safeZones;
        /** The zones the server accepted; onPostExecute takes them off the list on the main thread. */
        ArrayList<SafeZone> deletedZones = new ArrayList<SafeZone>();
        ProgressDialog progressDialog;
        WeakReference<Context> contextRef;

        public DeleteSafeZonesTask(Context context, ArrayList<SafeZone> safeZones) {
            this.contextRef = new WeakReference<Context>(context);
            this.safeZones = safeZones;
        }

        @Override
        protected TrackerInfo doInBackground(Void... params) {

            Context context = contextRef.get();
            if (context == null)
                return null;
            TrackerInfo trackerInfo = null;

            for (SafeZone zone : safeZones) {

                String id = zone.getId();

                String safeZoneUrl = ServiceUrls.buildSafeZoneUrl(contextRef.get(), deviceId, id);
                trackerInfo = WebServiceJson.deleteAndParse(contextRef.get(), safeZoneUrl);

                if (trackerInfo != null && trackerInfo.getCode() == 200) {
                    UgsDBHelper.deleteSafeZone(contextRef.get(), id);
                    deletedZones.add(zone);

                    try {
                        // A reply without the expected data or version fields only logs the error;
                        // the zone still counts as deleted.
                        JSONObject dataObj = trackerInfo.getData().getJSONObject(MessageKeys.dataKey);
                        JSONObject desiredObj = dataObj.getJSONObject("desired");

                        String desiredVersion = desiredObj.getString("version");

                        UgsDBHelper.updateDesiredVersion(contextRef.get(), deviceId, desiredVersion);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (trackerInfo != null && trackerInfo.getCode() == 403) {
                    // the service no longer accepts this device
                    new DeviceForgetter().removeDeviceData(contextRef.get(), deviceId, wearableId);
                }
            }

            return trackerInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the list cannot be touched while requests run.
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setMessage(getString(R.string.deleting_safe_zone_text));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(TrackerInfo trackerInfo) {
            {

                // All updates are skipped if the context is gone or the dialog was already closed.
                if (contextRef.get() != null && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    // removeAll runs on the activity's list and matches by identity, so only the
                    // zones the server accepted disappear.
                    if (SafeZoneListActivity.this.safeZones.removeAll(deletedZones)) {
                        safeZoneAdapter.notifyDataSetChanged();
                    }

                    if (trackerInfo != null) {
                        if (trackerInfo.getCode() == 200) {
                            // The count comes from the selection list before exitSelectionMode
                            // below clears it, so it reports how many zones were selected.
                            showSnackbar(getString(R.string.safezone_deleted, safeZones.size()));

                            setBannerVisible(SafeZoneListActivity.this.safeZones.size() > 0 ? false : true);

                            exitSelectionMode();

                        } else if (403 == trackerInfo.getCode()) {
                            // Forgetting the device and returning result code 5 tells the caller
                            // to drop this device as well.
                            new DeviceForgetter().forgetDevice(contextRef.get(), wearableId);
                            setResult(5);
                            finish();
                        }

                    }

                }
            }
        }
    }

    /**
     * Reads the device's zones from the local database on a background thread and copies them into
     * the shared list. Without a connection, this still shows stored zones.
     */
    private class LoadSafeZonesTask extends AsyncTask<Void, Void, Void> {
        WeakReference<Context> contextRef;
        String deviceId;
        ProgressDialog progressDialog;
        ArrayList<SafeZone> loadedSafeZones;

        public LoadSafeZonesTask(Context context, String deviceId) {
            this.contextRef = new WeakReference<Context>(context);
            this.deviceId = deviceId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (contextRef.get() != null) {
                loadedSafeZones = UgsDBHelper.getSafeZones(contextRef.get(), deviceId);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setMessage(getString(R.string.text_loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (contextRef.get() != null && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();

                // An empty result leaves the current list untouched, so zones already in it are
                // kept.
                if (loadedSafeZones.size() > 0) {
                    safeZones.clear();
                    safeZones.addAll(loadedSafeZones);
                    safeZoneAdapter.notifyDataSetChanged();
                }

                // The banner is recalculated from what the list actually holds, correcting the
                // guess made from the intent count.
                setBannerVisible(safeZones.size() > 0 ? false : true);

            }
        }
    }

    public void showSnackbar(String text) {
        // Snackbars are anchored to the root layout, so every message on this screen appears in
        // the same place.
        Snackbar.make(rootLayout, text, Snackbar.LENGTH_LONG).show();
    }

    public void setBannerVisible(boolean visible) {
        if (visible) {
            bannerText.setVisibility(View.VISIBLE);
            bannerImage.setVisibility(View.VISIBLE);
        } else {
            bannerText.setVisibility(View.GONE);
            bannerImage.setVisibility(View.GONE);
        }
    }

    /**
     * Both listeners are created with this activity while it is being constructed and read its
     * fields only when a row is pressed.
     */
    AdapterView.OnItemLongClickListener onItemLongClickListener = new SafeZoneLongClickListener(this);

    private AdapterView.OnItemClickListener onItemClickListener = new SafeZoneItemClickListener(this);
}

/*
 * Hosts the tracker screen, where a map fragment and a timeline fragment share one container and
 * are swapped by showing one and hiding the other; contentFragment is set to whichever was shown
 * last. A CompanionCache loaded in onCreate holds the watches, the supervisor, the selected member
 * and the view mode, and the same instance is handed to the fragments and to the horizontal watch
 * list. Selecting a watch sets mode 2 and fills the bottom sheet with battery, last update time
 * and an address looked up on a background task, while selecting the group sets mode 1. Local
 * broadcasts, connection status and lifecycle callbacks keep the cache, the lists and the drawer
 * in step.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.app.ServiceInitializer;
import com.welrerio.bwcompanion.tracker.app.UGSConnectionManager;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.eventhistory.EventHistoryManager;
import com.welrerio.bwcompanion.tracker.eventhistory.EventLocation;
import com.welrerio.bwcompanion.tracker.eventhistory.HistoryEvent;
import com.welrerio.bwcompanion.tracker.eventhistory.TimelineFragment;
import com.welrerio.bwcompanion.tracker.smartmessaging.NotificationHelper;
import com.welrerio.bwcompanion.tracker.smartmessaging.SmartMessagingActivity;
import com.welrerio.bwcompanion.tracker.utils.AddressInfo;
import com.welrerio.bwcompanion.tracker.utils.AddressResolver;
import com.welrerio.bwcompanion.tracker.utils.AnalyticsLogger;
import com.welrerio.bwcompanion.tracker.utils.CircularBorderImageView;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.PermissionUtils;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.welrerio.warecommgr.AppUtils;
import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.listener.CallbackRegistry;
import app.core.wearable.device.model.CacheListener;
import app.core.wearable.device.model.CompanionCache;
import app.core.wearable.device.model.TrackerEventData;
import app.core.wearable.device.state.AppPreferences;
import app.connection.MessageJson;
import app.connection.MessageKeys;
import app.connection.StatusListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * This activity forms the container of all tracker views.
 */

public class TrackerViewActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, CacheListener, WearableAdapter.OnItemClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Used as the log tag here and, through getTag, by the inner broadcast receiver, which cannot
     * reach the private field by a plain name from its own log calls.
     */
    private static final String TAG = TrackerViewActivity.class.getName();
    /**
     * Asked for through requestPermissionsIfNeeded with request code 101 before a call is placed;
     * onRequestPermissionsResult places the call once every entry has been granted.
     */
    private static final String[] callPermissions = {Manifest.permission.CALL_PHONE};
    /**
     * Requested with code 100 on API 23 and up when a watch is paired; the communication service
     * starts only once none of these is denied.
     */
    final static String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Overlay next to the bottom sheet; its click is handled by BottomSheetCollapseClickListener,
     * and bindViews makes it non-clickable at first.
     */
    View blurView;
    /**
     * Checked by onPause and onMemberUpdated, which cancel countDownTimer only while this is set
     * and then clear it.
     */
    boolean countdownRunning;
    RecyclerView wearableListView;
    Resources mResources;
    private Menu navMenu;
    private TextView batteryText, callButtonText, messageButtonText, safeZoneNameText,
            safeZoneAddressText, recentUpdateText, groupInfoText, headerUserName, headerUserEmail;
    private Toolbar toolbar;
    private View bottomSheetSlider;
    private View headerView;
    ProgressBar progressBar;
    CircularBorderImageView selectedWearableImage;
    private AppCompatButton groupIdButton;
    private ImageView headerUserIcon;
    BottomSheetBehavior<View> bottomSheetBehavior;
    /**
     * Drawer entries kept so updateNavChecks and refreshUi can check, enable or disable them
     * without searching the menu again.
     */
    private MenuItem trackerViewItem, timelineViewItem, groupsItem, wearableListItem, helpItem;
    private boolean enableGroupNameInMap;
    /**
     * Set when the settings screen returns OK or a tracker is removed; onResumeFragments consumes
     * it and rebuilds the map, group view and watch list once.
     */
    boolean pendingRefresh;
    // View mode: 1 shows the whole group, 2 a single selected watch.
    int viewMode = 0;
    /**
     * settingsRequestCode tags the settings activity started from the drawer so onActivityResult
     * can pick out its result among others.
     */
    private int groupMode = 1, settingsRequestCode = 2;
    /**
     * Read from a boolean resource in onCreate; when false the call button opens
     * WearableDetailActivity for the selected watch instead of dialling.
     */
    private boolean callSupported = true;
    CoordinatorLayout coordinatorLayout;
    RelativeLayout bottomDetailsInfo;
    private RelativeLayout addWatchLayout, infoBar, bottomBar;
    private ImageButton refreshButton, mapTimelineButton, historyButton;
    /**
     * Filled once in bindViews with the group name and a colon when enable_group_name_in_map is
     * set, otherwise left empty; it is prefixed to every text put into groupInfoText, so a group
     * named Family gives Family: followed by the device name.
     */
    private StringBuilder titlePrefix;
    /**
     * Shared cache of members keyed by watch id, plus the supervisor, the selected member and the
     * view mode; the fragments and the adapter read the same instance, so changes made here are
     * seen by them.
     */
    CompanionCache wearableRegistry;
    /**
     * The fragment currently shown in map_view_container; only showMapView and showTimelineView
     * assign it, and many methods call into it without a null check, so one of them must have run
     * first.
     */
    BaseTrackerFragment contentFragment;
    /**
     * Created once in onCreate and reused; it is cancelled on pause and whenever a member update
     * arrives.
     */
    CountDownTimer countDownTimer;
    /**
     * Created by setupWearableList only when the cache has members, so it can still be null;
     * selectGroupView and onWatchNotified check for that before using it.
     */
    private WearableAdapter wearableAdapter;
    Context context;
    private UGSConnectionManager connectionManager;
    /**
     * Created once in onCreate; it is added to a new UGSConnectionManager at each onStart and
     * removed at onStop.
     */
    StatusListener connectionListener;
    private EventHistoryManager eventHistoryManager;
    private NotificationHelper pushNotifier;
    private ProgressDialog progressDialog;
    /**
     * Registered once in onCreate for the four tracker actions and unregistered in onDestroy; the
     * null check there keeps it from being registered twice.
     */
    private LocalBroadcastReceiver localReceiver = null;
    /**
     * Set when onNewIntent has handled a notification, so the following onResume, which reads the
     * same intent, does not handle it a second time; onResume then clears it.
     */
    private boolean notificationHandled;

    /**
     * Only one address lookup is wanted at a time: each new lookup first cancels this task and
     * replaces it, and a cancelled AsyncTask does not run onPostExecute, so an older address
     * cannot overwrite a newer one.
     */
    private TrackerViewActivity.AddressLookupTask addressTask;
    private Snackbar snackbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    FragmentManager fragmentManager;

    /**
     * Updates the selected navigation drawer entry depending on the current view mode.
     */
    private void updateNavChecks() {

        boolean isPairwatch = CommonUtils.isWatchPaired(context);

        // Without a paired watch neither view entry is checked, whatever fragment is visible.
        if (!isPairwatch) {
            trackerViewItem.setChecked(false);
            timelineViewItem.setChecked(false);
            return;
        }

        // The timeline entry is checked only when the timeline is the visible fragment; any other
        // content counts as the map view.
        if (contentFragment instanceof TimelineFragment) {
            trackerViewItem.setChecked(false);
            timelineViewItem.setChecked(true);
        } else {
            trackerViewItem.setChecked(true);
            timelineViewItem.setChecked(false);
        }
    }

    /**
     * Returns the tag associated with the class.
     *
     * @return TAG - String representation of the tag
     */
    static String getTag() {
        return TAG;
    }

    /**
     * Parses the selected View to determine what has been clicked by the user.
     *
     * @param view - View
     */
    public void viewHandle(View view) {

        // A null view is ignored entirely, including the delayed loading reset at the end.
        if (view != null) {
            switch (view.getId()) {
                case R.id.group_id:
                    selectGroupView();
                    break;
                // On API 23 and up the call waits for CALL_PHONE: when it still has to be
                // requested, the call is placed later by onRequestPermissionsResult under code
                // 101; below API 23 the permission is granted at install, so the call goes out at
                // once.
                case R.id.detail_call:
                    if (callSupported) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (requestPermissionsIfNeeded(callPermissions, 101)) {
                                callWearable();
                            }
                        } else {
                            callWearable();
                        }
                    } else {
                        // Without call support the call button opens the detail screen of the
                        // selected watch instead, passing its id under the key _id.
                        Intent intent = new Intent(context, WearableDetailActivity.class);
                        intent.putExtra("_id",
                                wearableRegistry.selectedMember.getId()); // watch id
                        startActivity(intent);
                    }
                    break;
                case R.id.detail_message:
                    // Opens the smart message screen for the selected watch, passing its id as
                    // m_user_id; when no activity handles the intent the failure is only logged.
                    try {
                        Intent i = new Intent(context, SmartMessagingActivity.class);
                        i.setAction("com.welrerio.wearable.action.LAUNCH_SMART_MESSAGE");
                        i.putExtra("m_user_id",
                                wearableRegistry.selectedMember.getId()); // watch id
                        startActivity(i);
                    } catch (ActivityNotFoundException anfe) {
                        TrackerLog.error(TAG, "Activity not found for sending Smart Message. ");
                    }
                    break;
                case R.id.detail_alert:
                    // Opens the alert screen for the selected watch, limited to this app's own
                    // package and started as a new task, with the watch id under
                    // MessageKeys.watchIdKey.
                    Intent intent = new Intent(context, EventAlertActivity.class);
                    intent.setAction("com.welrerio.bwcompanion.tracker.agents.geofence.StartAlert");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage(getApplicationContext().getPackageName());
                    intent.putExtra(MessageKeys.watchIdKey,
                            wearableRegistry.selectedMember.getId()); // watch id
                    startActivity(intent);
                    break;
                case R.id.detail_navigation:
                    // Navigation uses the latest stored event of the selected watch; with no event
                    // a snackbar reports that the location is not available and no maps app is
                    // opened.
                    HistoryEvent mLatestEvent = eventHistoryManager.getLatestEvent(context,
                            wearableRegistry.selectedMember.getId());
                    if (mLatestEvent != null) {
                        EventLocation location = mLatestEvent.getLocation();
                        Double lat = Double.valueOf(location.getLatitude());
                        Double lng = Double.valueOf(location.getLongitude());
                        openMapsNavigation(lat, lng);
                    } else {
                        showSnackbar(getString(R.string.kid_loc_not_available));
                    }
                    break;
                // The first add watch view starts watch setup without finishing this screen,
                // unlike openWatchSetup.
                case R.id.first_add_watch_view:
                    startActivity(new Intent(context, WatchSetupActivity.class));
                    break;
                default:
                    break;
            }
            // Every click that reaches this switch, whatever its id, schedules
            // ResetLoadingRunnable one second later on the looper of the calling thread.
            new Handler().postDelayed(new ResetLoadingRunnable(this), 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TrackerLog.info(TAG, "Destroying Tracker View");
        // Unregistering pairs with the registration in onCreate; clearing the field lets the null
        // check there work again.
        if (localReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
            localReceiver = null;
        }

        // Dismiss the progress dialog only if it is showing
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }

        // Clears the shared cache and resets the visible fragment; this relies on contentFragment
        // having been set by showMapView in onCreate.
        wearableRegistry.clear();
        contentFragment.resetState();
    }

    /**
     * Asks the connection layer, through a UI action with -1 and an empty bundle, to connect to
     * the cloud, but only when a watch is paired and ConnectionManager reports no connection;
     * onResume calls it each time.
     */
    final void connectCloud() {
        if (CommonUtils.isWatchPaired(this) && !ConnectionManager.getInstance().isConnected()) {
            CallbackRegistry.dispatchUIAction(
                    "action_connect_cloud",
                    -1, new Bundle());
        }
    }

    /**
     * Handles back press actions when the navigation drawer or the member info panel are opened.
     */
    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then an expanded bottom sheet, and only when neither
        // is open does it leave the activity.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (bottomSheetBehavior
                .getState() == BottomSheetBehavior.STATE_EXPANDED) {
            setBottomSheetExpanded(false);
        } else
            super.onBackPressed();
    }

    /**
     * Marks a pending refresh when the settings screen returns successfully.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the settings screen counts; the refresh itself waits for
        // onResumeFragments, when the fragments are resumed.
        if (resultCode == RESULT_OK && requestCode == settingsRequestCode) {
            pendingRefresh = true;
        }
    }

    /**
     * Initialises the activity's views and data, and selects either the single watch or the
     * group view.
     *
     * @param savedInstanceState - Bundle of the activity's previous state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // titlePrefix must exist before bindViews appends the group name to it.
        titlePrefix = new StringBuilder();
        fragmentManager = getSupportFragmentManager();
        context = this;
        mResources = context.getResources();

        setContentView(R.layout.geofence_main);

        // The cache is loaded before bindViews, which reads its members and group name to build
        // the watch list and the title prefix.
        wearableRegistry = new CompanionCache();
        wearableRegistry.load(context);
        enableGroupNameInMap = context.getResources()
                .getBoolean(R.bool.enable_group_name_in_map);
        // Listener and timer both keep a reference to this activity so they can update its views.
        connectionListener = new TrackerStatusListener(this);
        callSupported = getResources().getBoolean(R.bool.isCallSupported);
        countDownTimer = new LocationFetchTimer(this, 30000L, 1000L);

        // bindViews runs before setupNavigationDrawer because the drawer toggle needs the toolbar
        // that bindViews installs as the action bar.
        bindViews();
        setupNavigationDrawer();

        eventHistoryManager = EventHistoryManager.getInstance();
        pushNotifier = NotificationHelper.getInstance(context);

        // showMapView sets contentFragment, which selectWearable and setViewMode below call into.
        showMapView();
        updateNavChecks();

        // With exactly one watch it is selected straight away; with none or several the group mode
        // is used, so three watches give mode 1 and no selection.
        if (wearableRegistry.membersByKey.size() == 1) {
            selectWearable(wearableRegistry.membersByKey.get(wearableRegistry.membersByKey.firstKey()));
        } else {
            setViewMode(1);
        }

        // An alert intent overrides that choice and selects the watch named in its extra, even
        // when several watches are paired.
        if (getIntent() != null && "com.welrerio.bwcompanion.tracker.agents.geofence.ShowAlert".equals(getIntent().getAction())) {

            String watchId = getIntent().getStringExtra(MessageKeys.watchIdKey).toString();
            wearableRegistry.selectedMember = wearableRegistry.membersByKey.get(watchId);
            selectWearable(wearableRegistry.selectedMember);
        }

        // Marks that the first login has passed, so this is stored every time the screen is
        // created.
        AppPreferences.setFirstLogin(context, false);
        // Start communication service, if watch paired
        if (CommonUtils.isWatchPaired(context)) {

            // On API 23 and up the service starts here only if the storage permissions are already
            // granted; otherwise the result handler for code 100 starts it once nothing is denied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (requestPermissionsIfNeeded(storagePermissions, 100)) {
                    startCommService();
                }
            } else {
                startCommService();
            }

        }

        // The filter lists the same four actions that LocalBroadcastReceiver switches on.
        IntentFilter filter = new IntentFilter();
        filter.addAction("addTracker");
        filter.addAction("updateTracker");
        filter.addAction("removeTracker");
        filter.addAction("updateUserDetails");

        if (localReceiver == null) {
            localReceiver = new LocalBroadcastReceiver();
            LocalBroadcastManager.getInstance(context).registerReceiver(localReceiver, filter);
        }

        // Creates a task up front so the first lookup has one to cancel before replacing it.
        addressTask = new TrackerViewActivity.AddressLookupTask(context);
        setupFcm();
    }

    /**
     * Logs only whether a token and an ARN key are stored, never their values, and when no ARN key
     * is stored starts TrackerViewRefresher on a new thread. Any exception is printed and
     * swallowed, so onCreate carries on.
     */
    private void setupFcm() {

        try {
            TrackerLog.debug("FCM",
                    " FCm token set :" + !TextUtils.isEmpty(AppPreferences.getFcmToken(TrackerViewActivity.this))
                            + " ARN set --" + !TextUtils.isEmpty(AppPreferences.getArnKey(TrackerViewActivity.this)));

            String storedarn = AppPreferences.getArnKey(context);

            if (TextUtils.isEmpty(storedarn)) {
                Thread thread = new Thread(new TrackerViewRefresher(TrackerViewActivity.this));
                thread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles new intents that select a single watch, the group view, a geofence alert or an
     * arrived notification.
     *
     * @param intent - Intent describing what should be shown
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes the new intent the one onResume reads next, so onResume repeats the mode
        // selection for it.
        super.onNewIntent(intent);
        setIntent(intent);
        setBottomSheetExpanded(false);
        if (intent != null) {
            // singleView selects the watch given as wearableId; an unknown id sets the selection
            // to null and skips selectWearable.
            if ("singleView".equals(intent.getAction())) {
                wearableRegistry.selectedMember = wearableRegistry.membersByKey
                        .get(intent.getExtras().get("wearableId").toString());
                TrackerEventData pw = wearableRegistry.selectedMember;
                if (pw != null) {
                    selectWearable(pw);
                }

                // The map fragment is handed the intent itself; if the timeline is visible the map
                // is shown instead and the intent is not passed on.
                if (contentFragment instanceof TrackerViewFragment)
                    contentFragment.handleIntent(intent);
                else
                    showMapView();
            }
            // groupView switches to mode 1 and clears the map before the same map or fallback
            // handling as singleView.
            if ("groupView".equals(intent.getAction())) {
                selectGroupView();
                if (contentFragment instanceof TrackerViewFragment)
                    contentFragment.handleIntent(intent);
                else
                    showMapView();
            }
            // An alert closes the drawer and selects the watch named in the extra before the map
            // handles the intent.
            if ("com.welrerio.bwcompanion.tracker.agents.geofence.ShowAlert"
                    .equals(intent.getAction())) {
                closeDrawer();
                String watchId = intent.getStringExtra(MessageKeys.watchIdKey)
                        .toString();
                wearableRegistry.selectedMember = wearableRegistry.membersByKey.get(watchId);
                // The list is redrawn after the new selection is stored in the cache, which the
                // adapter shares.
                wearableAdapter.notifyDataSetChanged();
                selectWearable(wearableRegistry.selectedMember);
                if (contentFragment instanceof TrackerViewFragment)
                    contentFragment.handleIntent(intent);
                else {
                    showMapView();
                }

            }

            // A notification switches to the timeline and posts its handling; the flag stops the
            // following onResume from handling it again.
            if ("welrerio.action.NOTIFICATION_ARRIVED".equals(intent.getAction())) {

                handleNotification(intent);
                notificationHandled = true;

            }
        }
        // The checks run after any of the branches, since each may have swapped the visible
        // fragment.
        updateNavChecks();
    }

    /**
     * Used before an alert is shown so an open drawer does not cover the selected watch.
     */
    final void closeDrawer() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Handles the selection of an item in the navigation drawer.
     *
     * @param item - MenuItem representing the selected item in the Navigation Drawer
     * @return boolean regarding the success of the operation
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Any drawer choice collapses the bottom sheet first, even one that opens another screen.
        setBottomSheetExpanded(false);

        switch (id) {
            case R.id.tracker_view:
                new AnalyticsLogger().logClickEvent(this, "Map", "FromNavigation");
                switchView(TrackerViewFragment.class.getName());
                break;
            case R.id.timeline_view:
                new AnalyticsLogger().logClickEvent(this, "TimeLine", "FromNavigation");
                switchView(TimelineFragment.class.getName());
                break;
            case R.id.wearable_list:
                Intent intent = new Intent(context, WearableListActivity.class);
                startActivity(intent);
                break;
            case R.id.feedback:
                // Feedback mail is offered only with a network connection; without one the item
                // does nothing but close the drawer.
                boolean isNetworkAvailable = CommonUtils.isNetworkConnected(context);

                if (isNetworkAvailable) {
                    new AnalyticsLogger().logClickEvent(this, "feedBack", "FromNavigation");
                    sendHelpEmail(context.getResources()
                            .getString(R.string.feedback_email_header));
                }
                break;
            case R.id.help:
                new AnalyticsLogger().logClickEvent(this, "help", "FromNavigation");
                Intent intenthelp = new Intent(context, HelpActivity.class);
                // The help screen receives the supervisor's email as parentEmail.
                intenthelp.putExtra("parentEmail", wearableRegistry.supervisor.getEmail());
                startActivity(intenthelp);
                break;
            case R.id.settings:
                new AnalyticsLogger().logClickEvent(this, "Settings", "FromNavigation");
                // Started for a result so that onActivityResult can mark a refresh when settings
                // return OK.
                startActivityForResult(new Intent(context, SettingsActivity.class),
                        settingsRequestCode);
                break;
            case R.id.about_geofence:
                // Shows the version name read by CommonUtils inside the app_version string as a
                // short toast.
                Toast.makeText(context, String
                        .format(getString(R.string.app_version), CommonUtils.readVersionName(context)), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }

        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }

        // Returning true marks the item as handled for every id, unknown ones included.
        return true;
    }


    /**
     * Seeks to open the Google Maps application for providing navigation to a destination which is
     * determined by latitude and longitude values.
     *
     * @param latitude  - Double representing the destination's latitude coordinate
     * @param longitude - Double representing the destination's longitude coordinate
     */
    private void openMapsNavigation(Double latitude, Double longitude) {
        try {
            // Locale.ENGLISH keeps a dot as the decimal mark; under a locale that uses a comma, %f
            // would turn 12.5 and 3.25 into 12,500000,3,250000 and the daddr pair could not be
            // told apart. %f prints six decimals, so 48.1 becomes 48.100000.
            String format = "http://maps.google.com/maps?daddr=%f,%f";
            String url = String.format(Locale.ENGLISH, format, latitude, longitude);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Fixing the package means a device without that maps app throws
            // ActivityNotFoundException, which is caught and printed, so the tap does nothing
            // visible.
            intent.setPackage("com.google.android.apps.maps");
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Starts the email services of the device and allows the user to choose the mail service
     * through which to send the message.
     *
     * @param subject - String containing the subject line of the prepared email
     */
    private void sendHelpEmail(String subject) {
        // The email subject combines the given header, the formatted app version and the
        // supervisor's email in the help_email_subject string.
        String mAppVersion = String.format(getString(R.string.app_version), CommonUtils.readVersionName(context));
        String mHelpEmailId = getString(R.string.help_email_id);
        String emailSubject = mResources.getString(R.string.help_email_subject, subject, mAppVersion, wearableRegistry.supervisor.getEmail());
        // ACTION_SENDTO with a mailto URI offers only apps that handle mailto, and the recipient
        // is the help_email_id string.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mHelpEmailId,
                null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        try {
            startActivity(Intent.createChooser(emailIntent,
                    mResources.getString(R.string.help_email_chooser_title)));
        } catch (ActivityNotFoundException anfe) {
            TrackerLog.error(TAG, "activity not found");
        }
    }

    /**
     * Stops a running location countdown and collapses the bottom sheet.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Only a running countdown is cancelled; the flag is cleared so a later pause does not
        // cancel it again.
        if (countdownRunning && countDownTimer != null) {
            countDownTimer.cancel();
            countdownRunning = false;
        }
        // The sheet is collapsed on every pause, so the screen comes back with it closed.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Handles the results of the call and storage permission requests and passes any other
     * request on to the content fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Call permission
        if (requestCode == 101) {
            // The call is placed only when every requested permission was granted; a denial simply
            // ends here with no message.
            if (!PermissionUtils.allPermissionsGranted(permissions, grantResults)) {
                return;
            }
            callWearable();
        }
        // Storage permissions
        else if (requestCode == 100) {

            // Permissions that have been denied
            ArrayList<String> permDenied = PermissionUtils.getDeniedPermissions(permissions, grantResults);

            // With nothing denied the communication service starts at once.
            if (permDenied.size() <= 0) {
                startCommService();
                return;
            }
            // Denied permissions are turned into group names and joined without brackets:
            // Arrays.toString gives [A, B], and the two replacements leave A, B for the dialog
            // text.
            String perms = Arrays.toString(PermissionUtils.getPermissionGroupNames(this, permDenied).toArray()).replace("[", "").replace("]", "");
            // Only the first denied permission decides: if a rationale may still be shown the
            // dialog gets false, otherwise the denial is treated as permanent and the dialog gets
            // true.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permDenied.get(0))) {
                showPermissionDialog(perms, false);
            } else {

                // When the permission has been permanently denied
                showPermissionDialog(perms, true);
            }
        } else {
            // Any other request code came from the visible fragment, so its result is passed on to
            // it.
            contentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Updates the navigation menu checks when the activity is restarted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        updateNavChecks();
    }

    /**
     * Refreshes the connection state and handles notification or single view intents.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The listener is given the current state directly, so the screen shows it without waiting
        // for the next change; connectionManager was created in onStart, which runs before this.
        connectionListener.onStatusChanged(connectionManager.getConnectionState());
        connectCloud();
        Intent intent = getIntent();
        // A notification intent picks the mode: the id group gives mode 1, a known watch id gives
        // mode 2, and an unknown id falls back to mode 1. Only the mode is set here;
        // selectWearable is not called.
        if (intent != null && "welrerio.action.NOTIFICATION_ARRIVED".equals(intent.getAction())) {
            String watchID = intent.getExtras().getString("wearableId"); // watch id
            if ("group".equals(watchID)) {
                setViewMode(1);
            } else {
                wearableRegistry.selectedMember = wearableRegistry.membersByKey.get(intent
                        .getExtras().getString("wearableId")); // watch id
                if (wearableRegistry.selectedMember == null) {
                    setViewMode(1);
                } else {
                    setViewMode(2);
                }
            }
            // Skipped when onNewIntent has already handled this intent; the flag is reset either
            // way for the next notification.
            if (!notificationHandled) {
                handleNotification(intent);
            }
            notificationHandled = false;
            // Replacing the intent with an empty one stops a later resume from handling the same
            // notification again; the local variable still points at the old intent for the check
            // below.
            setIntent(new Intent());
        }
        // singleView falls back to group mode when the id is not in the cache, and otherwise
        // selects the watch fully.
        if (intent != null && "singleView".equals(intent.getAction())) {
            wearableRegistry.selectedMember = wearableRegistry.membersByKey
                    .get(intent.getExtras().get("wearableId").toString());
            if (wearableRegistry.selectedMember == null) {
                setViewMode(1);
            } else {
                selectWearable(wearableRegistry.selectedMember);
            }
        }
        // Removes the notification with id 1 whenever the screen comes to the front.
        pushNotifier.cancelNotification(context, 1, null);
        // refreshUi may finish this activity and open watch setup when the cache is empty or no
        // watch is paired.
        refreshUi();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The visible fragment is given the cache on every resume, so it holds the current
        // instance.
        contentFragment.setWearableRegistry(wearableRegistry);

        // The flag is cleared first, so the refresh runs once per request: map shown, group mode
        // selected, watch list rebuilt when members exist, fragment cleared.
        if (pendingRefresh) {
            pendingRefresh = false;

            showMapView();

            selectGroupView();

            if (wearableRegistry.membersByKey.size() > 0)
                setupWearableList();

            // The cast on the next line holds because showMapView has just made the map fragment
            // the content fragment.
            contentFragment.clearAll();

            ((TrackerViewFragment) contentFragment).switchToMapView();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new manager is created on each start; the listener added to it here is removed from
        // the same manager in onStop.
        connectionManager = new UGSConnectionManager();
        connectionManager.addListener(connectionListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        connectionManager.removeListener(connectionListener);
    }

    private void updateUserHeader() {
        String userName = wearableRegistry.supervisor.getName();
        String userEmail = wearableRegistry.supervisor.getEmail();


        // A null name or email becomes an empty text, so a value from an earlier supervisor does
        // not stay on screen.
        if (userName != null) {
            headerUserName.setText(userName);
        } else {
            headerUserName.setText("");
        }
        if (userEmail != null) {
            headerUserEmail.setText(userEmail);
        } else {
            headerUserEmail.setText("");
        }

        // Glide loads the supervisor's photo cropped to a circle, keeps the current drawable as
        // the placeholder while loading and falls back to the default user icon on error.
        RequestBuilder<Drawable> mRequest = Glide.with(context)
                .load(wearableRegistry.supervisor.getPhotoUrl());
        mRequest.apply(new RequestOptions().circleCrop().error(R.drawable.ic_default_user)
                .placeholder(headerUserIcon.getDrawable()));
        mRequest.into(headerUserIcon);
    }

    /**
     * Configures the navigation drawer's listener and how it reacts to an item being selected.
     */
    private void setupNavigationDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation button; the two zeros are passed
        // as its open and close description resource ids.
        ActionBarDrawerToggle drawerToggle =
                new ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0);
        drawerLayout.setDrawerListener(drawerToggle);
        // syncState brings the toggle's icon in line with the drawer's current open or closed
        // state.
        drawerToggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);

        navMenu = navigationView.getMenu();
        trackerViewItem = navMenu.findItem(R.id.tracker_view);
        timelineViewItem = navMenu.findItem(R.id.timeline_view);
        groupsItem = navMenu.findItem(R.id.groups);
        wearableListItem = navMenu.findItem(R.id.wearable_list);
        helpItem = navMenu.findItem(R.id.help);
        TextView appVersion = (TextView) findViewById(R.id.app_version);
        // A build flag decides the drawer contents: with it set the feedback item is hidden and
        // the version line is shown; without it help is disabled and the version line is removed.
        if (getResources().getBoolean(R.bool.isSprintBuild)) {
            navMenu.findItem(R.id.feedback).setVisible(false);
            appVersion.setText(getString(R.string.about_app_version,
                    CommonUtils.readVersionName(context)));
        } else {
            helpItem.setEnabled(false).setChecked(false);
            appVersion.setVisibility(View.GONE);
        }

        // The header is inflated without a parent and added to the navigation view, then its name,
        // email and icon views are looked up in it.
        headerView = LayoutInflater.from(this).inflate(R.layout.nav_header_main, null);
        navigationView.addHeaderView(headerView);
        navigationView.setNavigationItemSelectedListener(this);

        headerUserName = (TextView) headerView.findViewById(R.id.hub_user_name);
        headerUserEmail = (TextView) headerView.findViewById(R.id.hub_user_email);
        headerUserIcon = (ImageView) headerView.findViewById(R.id.hub_user_icon);
        headerUserIcon.setOnClickListener(new ProfileClickListener(this));

        // Fills the header at once from the supervisor in the cache loaded in onCreate.
        updateUserHeader();
    }

    /**
     * Gets the respective views within the activity and applies their listeners and setup
     * requirements.
     */
    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        bottomDetailsInfo = (RelativeLayout) findViewById(R.id.bottomDetailsInfo);
        bottomBar = (RelativeLayout) findViewById(R.id.bottomBar);
        addWatchLayout = (RelativeLayout) findViewById(R.id.add_watch_layout);

        recentUpdateText = (TextView) findViewById(R.id.detail_recent_update);
        safeZoneNameText = (TextView) findViewById(R.id.detail_safe_zone_name);
        safeZoneAddressText = (TextView) findViewById(R.id.detail_safe_zone_address);
        batteryText = (TextView) findViewById(R.id.detail_battery_text);
        selectedWearableImage = (CircularBorderImageView) findViewById(R.id.selected_wearable);

        refreshButton = (ImageButton) findViewById(R.id.action_refresh);
        progressBar = (ProgressBar) findViewById(R.id.action_progress_bar);
        // Refresh, history and map or timeline buttons get listeners that hold this activity and
        // call back into it.
        refreshButton.setOnClickListener(new TrackerStartClickListener(this));

        mapTimelineButton = (ImageButton) findViewById(R.id.action_map_timeline);
        historyButton = (ImageButton) findViewById(R.id.action_location_history);
        historyButton.setOnClickListener(new LocationHistoryClickListener(this));
        mapTimelineButton.setOnClickListener(new ToggleViewClickListener(this));

        blurView = findViewById(R.id.bottom_blur_view);
        // The bottom bar is driven by a BottomSheetBehavior with a peek height from resources and
        // starts collapsed; its state changes go to BottomSheetStateListener.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomBar);
        bottomSheetBehavior.setPeekHeight(mResources.getDimensionPixelSize(R.dimen.bottom_sheet_peek));
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        blurView.setOnClickListener(new BottomSheetCollapseClickListener(this));
        blurView.setClickable(false);
        bottomSheetBehavior
                .addBottomSheetCallback(new BottomSheetStateListener(this));

        bottomSheetSlider = findViewById(R.id.bottom_sheet_slider);

        infoBar = (RelativeLayout) findViewById(R.id.infoBar);
        groupInfoText = (TextView) findViewById(R.id.groupInfo);
        messageButtonText = (TextView) findViewById(R.id.detail_message);
        callButtonText = (TextView) findViewById(R.id.detail_call);
        groupIdButton = (AppCompatButton) findViewById(R.id.group_id);
        // The group button stays hidden until a single watch is selected; selectWearable shows it
        // and selectGroupView hides it again.
        groupIdButton.setVisibility(View.INVISIBLE);
        wearableListView = (RecyclerView) findViewById(R.id.wearable_list_view);
        LinearLayoutManager linearLayoutManager
                = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        // The watch list scrolls horizontally in layout order.
        wearableListView.setLayoutManager(linearLayoutManager);

        // The list is built only when the cache has members; otherwise wearableAdapter stays null
        // until a tracker is added.
        if (wearableRegistry.membersByKey.size() > 0) {
            setupWearableList();
        }

        // The group name is appended only once here, so a later change of group name does not
        // reach titlePrefix.
        if (enableGroupNameInMap) {
            titlePrefix.append(wearableRegistry.groupName).append(":");
        }
    }

    /**
     * Switches the activity to the group mode, showing all devices.
     */
    final void selectGroupView() {
        // Switching to the group collapses the sheet, sets mode 1 and clears the fragment's
        // content; the slider and group button belong to a single watch and are hidden.
        setBottomSheetExpanded(false);
        setViewMode(1);
        contentFragment.clearAll();
        groupInfoText.setText(titlePrefix.toString() + getString(R.string.all_devices));
        if (wearableAdapter != null)
            wearableAdapter.notifyDataSetChanged();
        bottomSheetSlider.setVisibility(View.INVISIBLE);
        groupIdButton.setVisibility(View.INVISIBLE);
    }

    private void showMapView() {
        // Reuses the map fragment found by its class-name tag and adds it on first use, then hides
        // the timeline if present; both live in map_view_container, and hiding instead of
        // replacing keeps each one's state.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        BaseTrackerFragment baseFragment =
                (TrackerViewFragment) fragmentManager
                        .findFragmentByTag(TrackerViewFragment.class.getName());

        if (baseFragment == null) {
            baseFragment = TrackerViewFragment.newInstance();
            baseFragment.setWearableRegistry(wearableRegistry);
            fragmentTransaction
                    .add(R.id.map_view_container, baseFragment,
                            TrackerViewFragment.class.getName());
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.show(baseFragment);
            fragmentTransaction.commit();
        }
        // contentFragment is switched right away, before the committed transactions have run,
        // since commit is carried out later; code that follows already talks to the map fragment.
        contentFragment = baseFragment;

        Fragment timelineFragment = fragmentManager
                .findFragmentByTag(TimelineFragment.class.getName());

        if (timelineFragment != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.hide(timelineFragment);
            ft.commit();
        }
        // Title and toolbar icon are updated so the toggle button offers the timeline while the
        // map is shown.
        getSupportActionBar().setTitle(context.getString(R.string.track_view_text));

        mapTimelineButton.setImageResource(R.drawable.ic_ugs_tool_bar_timeline);
    }

    private void showTimelineView() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        BaseTrackerFragment baseFragment = (TimelineFragment) fragmentManager
                .findFragmentByTag(TimelineFragment.class.getName());

        if (baseFragment == null) {

            // On first creation the timeline is bound to the selected watch in mode 2, or to no
            // watch with null in any other mode; a reused timeline is shown as it is.
            if (viewMode == 2) {
                baseFragment = TimelineFragment.newInstance(wearableRegistry.selectedMember.getId());
            } else {
                baseFragment = TimelineFragment.newInstance(null);
            }

            baseFragment.setWearableRegistry(wearableRegistry);
            fragmentTransaction.add(R.id.map_view_container, baseFragment,
                    TimelineFragment.class.getName());
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.show(baseFragment);
            fragmentTransaction.commit();
        }
        // As with the map, contentFragment points at the timeline before its transaction runs, and
        // the map is hidden if it exists.
        contentFragment = baseFragment;

        Fragment trackerFragment = fragmentManager
                .findFragmentByTag(TrackerViewFragment.class.getName());

        if (trackerFragment != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.hide(trackerFragment);
            ft.commit();
        }

        getSupportActionBar().setTitle(context.getString(R.string.timeline));

        // While the timeline is shown the toggle button offers the map.
        mapTimelineButton.setImageResource(R.drawable.ic_ugs_tool_bar_map);
    }

    /**
     * Removes the retry snackbar if one was shown; an indefinite snackbar otherwise stays until
     * dismissed or replaced.
     */
    final void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    private void setupWearableList() {
        // Copies the members in the key order of the sorted map, so the list order follows the
        // watch ids.
        ArrayList<TrackerEventData> members = new ArrayList<>(wearableRegistry.membersByKey.values());
        // Trailing empty entry at the end of the list
        members.add(null);
        // A new adapter is created on each call rather than updating the old one, so every call
        // rebuilds the whole list and its click listener.
        wearableAdapter =
                new WearableAdapter(context, members, wearableRegistry);
        wearableAdapter.setItemClickListener(this);
        wearableListView.setAdapter(wearableAdapter);
    }


    /**
     * Sends the stored ARN key at most once: only when a key exists and isArnSent is false is an
     * ARN message for the offline endpoint topic dispatched, after which the sent flag is stored.
     * Any exception is printed and swallowed.
     */
    final void subscribeToTopic() {


        try {

            AppUtils.TopicBuilder topicBuilder = new AppUtils.TopicBuilder();
            topicBuilder.addSegment("welrerio/reserved/offline_endpoint");
            String topic = topicBuilder.build();

            String storedarn = AppPreferences.getArnKey(context);

            if (!TextUtils.isEmpty(storedarn) && !AppPreferences.isArnSent(context)) {

                TrackerLog.debug("FCM", "connect arn to device with topic");
                String message = MessageJson.fcmMessage(storedarn);
                Bundle bundle = new Bundle();
                bundle.putString("mqtt_topic", topic);
                bundle.putString("mqtt_json_data", message);

                // The bundle carries the topic and the JSON body under the mqtt_topic and
                // mqtt_json_data keys expected with the action_set_ARN action.
                CallbackRegistry.dispatchUIAction(
                        "action_set_ARN",
                        1, bundle);

                AppPreferences.setArnSent(context, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts the communication service by explicit class name with its init action, then runs
     * ServiceInitializer with the application context.
     */
    private void startCommService() {

        Intent initService = new Intent();
        initService.setAction("intent_action_comm_service_init");
        initService.setClassName(getPackageName(),
                "com.welrerio.warecommgr.CommunicationService");
        startService(initService);
        ServiceInitializer.init(getApplicationContext());
    }

    /**
     * Shows the tracker views, the group name and the selected watch image when watches are
     * paired, otherwise opens the watch setup. Hides the ProgressBar as a part of the process.
     */
    private void refreshUi() {
        hideLoading();
        // Both a non-empty cache and a paired watch are required to stay here; otherwise watch
        // setup opens and this activity finishes.
        if (wearableRegistry.membersByKey.size() > 0 && CommonUtils.isWatchPaired(context)) {

            infoBar.setVisibility(View.VISIBLE);

            // Set up the group name
            if (viewMode == 1) {
                groupInfoText.setText(titlePrefix.toString() + getString(R.string.all_devices));
            } else {
                // In any mode other than 1 the header uses the selected member's display name, so
                // a selection must be set whenever mode 2 is used.
                groupInfoText.setText(titlePrefix.toString() + wearableRegistry.selectedMember.getDisplayName());
            }

            bottomBar.setVisibility(View.VISIBLE);

            updateWearableImage();

            selectedWearableImage.setVisibility(View.VISIBLE);
            addWatchLayout.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
            mapTimelineButton.setVisibility(View.VISIBLE);

            trackerViewItem.setEnabled(true);
            timelineViewItem.setEnabled(true);
            // The groups item is disabled while the other view entries are enabled.
            groupsItem.setEnabled(false);
            wearableListItem.setEnabled(true);

        } else {
            openWatchSetup();
        }
    }

    private void updateWearableImage() {
        // Does nothing without a selected member, so the image from the previous selection stays.
        if (wearableRegistry != null && wearableRegistry.selectedMember != null) {
            String wearableImageUrl = wearableRegistry.selectedMember.getImageUrl();
            int borderColor = wearableRegistry.selectedMember.getBorderColor();
            RequestBuilder<Drawable> wearableMRequest = Glide.with(context)
                    .load(wearableImageUrl);

            // The watch photo is cropped to a circle, with the default watch icon both while
            // loading and on error.
            wearableMRequest.apply(RequestOptions.circleCropTransform()
                    .placeholder(R.drawable.ic_default_watch)
                    .error(R.drawable.ic_default_watch));
            wearableMRequest.into(selectedWearableImage);
            selectedWearableImage.setBorderColor(borderColor);
            // The build flag also sets a border width of 10 around the watch image.
            if (getResources().getBoolean(R.bool.isSprintBuild)) {
                selectedWearableImage.setBorderWidth(10);
            }
        }
    }

    private void openWatchSetup() {
        Intent watchSetup = new Intent(context, WatchSetupActivity.class);
        // Setup starts as a new task and this screen finishes, so back from setup does not return
        // to an empty tracker.
        watchSetup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(watchSetup);
        finish();
    }

    /**
     * Displays the progress bar or loading throbber on the map/header view.
     */
    public void showLoading() {
        // Progress bar and refresh button share a spot, and exactly one of the two is visible
        // after either call.
        progressBar.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
    }

    /**
     * Hides the progress bar or loading throbber on the map/header view.
     */
    public void hideLoading() {
        progressBar.setVisibility(View.GONE);
        refreshButton.setVisibility(View.VISIBLE);
    }

    /**
     * Displays the given message in a Snackbar or popup bar.
     *
     * @param msg - String to display in the bar.
     */
    final void showSnackbar(String msg) {
        // The cloud connecting message gets no retry action; any other message gets a retry button
        // handled by RetryClickListener.
        String sCloudConnecting = mResources.getString(R.string.cloud_connecting);
        // The snackbar is indefinite and kept in the field so dismissSnackbar can remove it later.
        snackbar = Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_INDEFINITE);
        if (!sCloudConnecting.equals(msg)) {
            snackbar.setAction(context.getResources().getString(R.string.retry),
                    new RetryClickListener(this));
        }
        View sbView = snackbar.getView();
        ViewGroup.MarginLayoutParams mParams =
                (ViewGroup.MarginLayoutParams) sbView.getLayoutParams();
        // The bottom margin is raised by 220 pixels above its current value, so a bar with no
        // margin ends up 220 pixels higher.
        mParams.setMargins(mParams.leftMargin, mParams.topMargin, mParams.rightMargin,
                mParams.bottomMargin + 220);
        sbView.setLayoutParams(mParams);

        snackbar.show();
    }

    /**
     * Expands or collapses the bottom sheet.
     *
     * @param mode - true to expand the bottom sheet, false to collapse it
     */
    void setBottomSheetExpanded(boolean mode) {
        // Only the two states expanded and collapsed are used; the hidden state is never set here.
        if (mode)
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        else
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Checks the given permissions, generating a list of those not granted. If that list is
     * not empty, these permissions are requested.
     *
     * @param permissions - String array of permissions to check
     * @param callback    - integer corresponding to the type of permissions being called for,
     *                    used to handle the result of these permissions appropriately
     * @return boolean which is true if the app already has the permissions, or false otherwise
     */
    boolean requestPermissionsIfNeeded(String[] permissions, int callback) {
        // Collects only the missing permissions, so a partly granted set asks just for the rest:
        // with write granted and read denied, only read is requested.
        List<String> permissionsList = new ArrayList<>();
        boolean hasPermission = true;

        for (String permission : permissions) {
            if (checkSelfPermission(permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
                permissionsList.add(permission);
            }
        }

        // Callers check for API 23 first, since checkSelfPermission and requestPermissions on the
        // activity exist only from that level.
        if (hasPermission)
            return true;

        String[] localPermissions = new String[permissionsList.size()];
        permissionsList.toArray(localPermissions);
        // The answer arrives later in onRequestPermissionsResult under the given code; returning
        // false tells the caller to wait for it instead of acting now.
        requestPermissions(localPermissions, callback);
        return false;
    }

    /**
     * Interface callback that selects the clicked watch.
     *
     * @param position - int representing the member's position
     * @param view     - Current View object
     */
    @Override
    public void onItemClick(final int position, final View view) {
        // The clicked view's tag holds the watch id used as the cache key.
        selectWearable(wearableRegistry.membersByKey
                .get((String) view.getTag()));
    }

    /**
     * Hides the loading progress.
     */
    @Override
    public void onLoadingDone() {
        hideLoading();
    }

    /**
     * Marks the given watch in the adapter as having news, unless it is the watch shown in the
     * timeline.
     *
     * @param watchId - String containing the watch's unique id
     */
    @Override
    public void onWatchNotified(String watchId) {
        // Marks a watch in the list as having news; opening it later in the timeline clears the
        // mark again.
        if (contentFragment instanceof TimelineFragment) {
            // In the timeline, the watch is marked in the list unless it is the watch the timeline
            // is showing.
            if (viewMode == 1
                    || (viewMode == 2 && !wearableRegistry.selectedMember.getId().equals(watchId))) {
                wearableAdapter.markNotified(watchId, true);
            }
        } else {
            // On the map every notified watch is marked, provided the list exists.
            if (wearableAdapter != null)
                wearableAdapter.markNotified(watchId, true);
        }
    }

    @Override
    public void onMemberUpdated(HistoryEvent newEvent) {
        // Any member update stops a running location countdown, whichever watch it concerns.
        if (countdownRunning) {
            countDownTimer.cancel();
            countdownRunning = false;
        }

        // The sheet is refreshed only for the selected watch in mode 2: battery, relative time and
        // a fresh address lookup that replaces any running one.
        if (viewMode == 2
                && wearableRegistry.selectedMember.getId().equals(newEvent.getMemberId())) {
            updateBatteryIcon(newEvent.getLocation());
            recentUpdateText.setText(
                    CommonUtils.getRelativeTimeString(context, newEvent.getTimestamp()));
            if (addressTask != null) {
                addressTask.cancel(true);
            }
            addressTask = new TrackerViewActivity.AddressLookupTask(context);
            addressTask
                    .execute(Double.valueOf(newEvent.getLocation().getLatitude()),
                            Double.valueOf(newEvent.getLocation().getLongitude()));
        }
        // The cache is updated for every event, selected watch or not, after the sheet.
        wearableRegistry.updateMember(newEvent);
    }

    /**
     * Displays the current watch and group details in a bottom sheet. Also determines the
     * interactions the user can have with the selected device, such as call, message.
     *
     * @param pw - TrackerEventData object representing the selected watch
     */
    void selectWearable(final TrackerEventData pw) {
        // The mode is set first, so the fragment and the history button switch before the watch is
        // shown.
        setViewMode(2);

        groupIdButton.setVisibility(View.VISIBLE);
        bottomSheetSlider.setVisibility(View.VISIBLE);
        String wearableId = pw.getId();
        HistoryEvent latestEvent =
                eventHistoryManager.getLatestEvent(context, wearableId);
        // The watch's last location is replaced by the latest stored event's location when it is
        // missing or differs from it.
        if (latestEvent != null && latestEvent.getLocation() != null) {
            if (pw.getLastLocation() == null || !pw.getLastLocation().equals(latestEvent.getLocation()))
                pw.setLastLocation(latestEvent.getLocation());
        }

        wearableRegistry.selectedMember = pw;
        // The cache's selection is stored before the fragment is told, so both agree on the
        // selected watch.
        contentFragment.updateWatch(pw);

        groupInfoText.setText(titlePrefix.toString() + pw.getDisplayName());
        updateWearableImage();

        // Opening a watch while the timeline is shown clears its news mark in the list.
        if (contentFragment instanceof TimelineFragment) {
            wearableAdapter.markNotified(wearableRegistry.selectedMember.getId(), false);
        }

        // On the map the view is set to centre on the watch automatically.
        if (contentFragment instanceof TrackerViewFragment) {
            ((TrackerViewFragment) contentFragment).setAutoCenter(true);
        }

        // Battery comes from the last location unless its level is -1, then from the latest event;
        // with neither, text and icon are cleared.
        if (pw.getLastLocation() != null && pw.getLastLocation().getBatteryLevel() != -1)
            updateBatteryIcon(pw.getLastLocation());
        else if (latestEvent != null)
            updateBatteryIcon(latestEvent.getLocation());
        else {
            batteryText.setText(null);
            batteryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // With an event the time and a new address lookup replace any earlier ones; without one
        // the empty timeline text is shown and the address views are hidden.
        if (latestEvent != null) {
            safeZoneNameText.setVisibility(View.VISIBLE);
            safeZoneAddressText.setVisibility(View.VISIBLE);
            recentUpdateText.setText(
                    CommonUtils.getRelativeTimeString(context, latestEvent.getTimestamp()));
            EventLocation eventLocation = latestEvent.getLocation();
            if (addressTask != null) {
                addressTask.cancel(true);
            }
            addressTask = new TrackerViewActivity.AddressLookupTask(context);
            addressTask
                    .execute(Double.valueOf(eventLocation.getLatitude()),
                            Double.valueOf(eventLocation.getLongitude()));
        } else {
            recentUpdateText
                    .setText(context.getResources().getString(R.string.timeline_empty));
            safeZoneNameText.setVisibility(View.GONE);
            safeZoneAddressText.setVisibility(View.GONE);
            // Without an event any running lookup is cancelled, so the address of a previously
            // selected watch cannot arrive for this one.
            if (addressTask != null) {
                addressTask.cancel(true);
            }
        }

        // Message and call are hidden for device type 2
        if (UgsDBHelper.getDeviceType(context, pw.getId())
                == 2) {
            messageButtonText.setVisibility(View.GONE);
            callButtonText.setVisibility(View.GONE);
        } else {
            messageButtonText.setVisibility(View.VISIBLE);
            callButtonText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes the battery icon for differet values of the battery level, determines whether or not
     * the device is charging.
     *
     * @param location - EventLocation object containing battery level and charging info
     */
    private void updateBatteryIcon(EventLocation location) {
        int batteryLevel = location.getBatteryLevel();
        int batteryStatus = location.getChargingState();

        // Charging takes precedence: the charging icon is shown with the level text whatever the
        // level.
        String txt = String.valueOf(batteryLevel) + "% ";
        if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
            batteryText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.ic_ugs_battery_charging, 0);
        } else {
            // Levels 0 to 15 get the low icon, 16 to 30 the half icon and 31 to 100 the full icon,
            // so 23 gives 23% with the half icon; any other value, such as -1 or 120, clears both
            // text and icon.
            if (batteryLevel >= 0 && batteryLevel <= 15) {
                batteryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_battery_low,
                        0);
            } else if (batteryLevel > 15 && batteryLevel <= 30) {
                batteryText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_battery_50per, 0);
            } else if (batteryLevel <= 100 && batteryLevel >= 31) {
                batteryText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_full_battery, 0);
            } else {
                txt = null;
                batteryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
        batteryText.setText(txt);
    }

    /**
     * Sets the view mode (1 for group, 2 for a single device), passes it to the cache and the
     * content fragment, and shows the location history button only in device mode.
     *
     * @param mode - int correspoding to the current mode
     */
    private void setViewMode(int mode) {
        viewMode = mode;
        // The registry keeps the view mode for the adapters.
        wearableRegistry.viewMode = mode;
        // The fragment is told only when one has been set.
        if (contentFragment != null)
            contentFragment.setMode(viewMode);

        // The location history button is shown only for a single watch and kept invisible, still
        // taking its space, in any other mode.
        historyButton.setVisibility(mode == 2
                ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Switches the active view between the map view and timeline, creating the respective
     * fragment the first time each of these is opened.
     *
     * @param viewName - String representation of the view's name
     */
    final void switchView(String viewName) {
        // Loading is hidden on every switch, since a refresh running for the previous view is not
        // followed.
        hideLoading();
        if (TimelineFragment.class.getName().equals(viewName)) {
            new AnalyticsLogger()
                    .logClickEvent(this, "TimeLine", "FromToolbar");
            showTimelineView();

            // Opening the timeline for a selected watch clears that watch's news mark.
            if (viewMode == 2) {
                wearableAdapter.markNotified(wearableRegistry.selectedMember.getId(), false);
            }

            updateNavChecks();
        } else {
            new AnalyticsLogger().logClickEvent(this, "Map", "FromToolbar");
            showMapView();
            updateNavChecks();
        }
    }

    private void handleNotification(Intent intent) {

        // The timeline is made visible first; the intent itself is handled by
        // TrackerViewIntentHandler posted to the main looper, so it runs after the current
        // callback returns.
        switchView(TimelineFragment.class.getName());
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(
                new TrackerViewIntentHandler(this, intent));
    }


    /**
     * Shows a dialog telling the user that the given permissions are needed, with the choice to
     * proceed or to log out.
     *
     * @param permission - String with the permissions that the user is being prompted for
     * @param showCustom - boolean handed to the proceed button's listener, true when the
     *                   permission has been permanently denied
     */
    private void showPermissionDialog(String permission, boolean showCustom) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_need);
        builder.setMessage(getString(R.string.permission_msg, permission));
        builder.setPositiveButton(R.string.proceed, new TrackerPermissionListener(this, showCustom));
        builder.setNegativeButton(R.string.user_logout, new LogoutDialogListener(this));
        // The dialog cannot be cancelled, so the user must choose to proceed or to log out.
        builder.setCancelable(false);
        builder.show();
    }

    private void callWearable() {
        // Dials the selected member's number directly with ACTION_CALL, which needs CALL_PHONE;
        // both callers check that permission first on API 23 and up.
        startActivity(new Intent(Intent.ACTION_CALL,
                Uri.parse("tel:" + wearableRegistry.selectedMember.getPhoneNumber())));
    }

    /**
     * Updates the cache, the content fragment and the lists when trackers or the user details
     * change.
     */
    public class LocalBroadcastReceiver extends BroadcastReceiver {
        /**
         * Each action carries the watch id under MessageKeys.watchIdKey, and the actions act on
         * the enclosing activity's cache and fragment.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                String watchId = intent.getStringExtra(MessageKeys.watchIdKey);
                TrackerLog.info(
                        TrackerViewActivity.getTag(), "Local broadcast received for : " + action
                );
                // addTracker and updateTracker are handled alike: the member is added to the cache
                // from storage, shown in the fragment and the list is rebuilt.
                switch (action) {
                    case "addTracker":
                        TrackerEventData pw = wearableRegistry.addMember(watchId, TrackerViewActivity.this.context);
                        contentFragment.showWatch(pw);
                        setupWearableList();
                        break;
                    case "updateTracker":
                        pw = wearableRegistry.addMember(watchId, TrackerViewActivity.this.context);
                        contentFragment.showWatch(pw);
                        setupWearableList();
                        break;
                    // A removal drops the member from the fragment and leaves the full refresh to
                    // onResumeFragments through pendingRefresh.
                    case "removeTracker":
                        pw = wearableRegistry.removeMember(watchId, TrackerViewActivity.this.context);
                        contentFragment.removeWatch(pw);
                        pendingRefresh = true;
                        break;
                    // The supervisor is reloaded and shown, then the drawer header refreshed; any
                    // error is only logged.
                    case "updateUserDetails":
                        try {
                            wearableRegistry.reloadSupervisor(TrackerViewActivity.this.context);
                            contentFragment.showWatch(wearableRegistry.lastSupervisor);
                            updateUserHeader();
                        } catch (Exception e) {
                            TrackerLog.error(TrackerViewActivity.getTag(), "Error while update");
                        }
                        break;
                }
            }
        }
    }

    /**
     * Resolves a coordinate pair to an address line off the main thread and writes it into the
     * safe zone text views. The context is held through a weak reference, and onPostExecute does
     * nothing once it has been cleared.
     */
    public class AddressLookupTask extends AsyncTask<Double, Void, String> {

        private WeakReference<Double> latitudeRef;
        private WeakReference<Double> longitudeRef;

        public AddressLookupTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        private WeakReference<Context> contextRef;

        @Override
        protected String doInBackground(Double... params) {
            // params[0] is the latitude and params[1] the longitude, the order both callers pass
            // them in.
            latitudeRef = new WeakReference<>(params[0]);
            longitudeRef = new WeakReference<>(params[1]);
            // The result stays null when the context is gone, no address is found or its line is
            // blank.
            String addressString = null;

            if (contextRef.get() != null) {
                AddressInfo address = AddressResolver
                        .resolveAddress(contextRef.get(), latitudeRef.get(), longitudeRef.get());
                if (address != null) {
                    if (!CommonUtils.isBlank(address.getAddressLine())) {
                        addressString = address.getAddressLine();
                    }
                }
            }

            return addressString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (contextRef.get() != null) {
                // Without an address the raw coordinates are shown as latitude, comma, longitude,
                // for example 48.1, 11.5, unless the build flag is set, in which case the previous
                // text stays.
                if (result == null) {

                    if (!getResources().getBoolean(R.bool.isSprintBuild)) {
                        safeZoneNameText.setText(
                                (String
                                        .valueOf(latitudeRef.get()) + ", " + String
                                        .valueOf(longitudeRef.get()))
                        );
                    }
                } else {
                    // The line is split at the first comma and space only: 12 High Street, Town,
                    // Region gives 12 High Street as the name and Town, Region as the address,
                    // while a line without a comma and space goes wholly into the name and the
                    // address view is hidden.
                    String[] addr = result.split(", ", 2);
                    if (addr != null) {
                        if (addr.length > 1) {
                            safeZoneNameText.setText(addr[0]);
                            safeZoneAddressText.setVisibility(View.VISIBLE);
                            safeZoneAddressText.setText(addr[1]);
                        } else {
                            safeZoneAddressText.setVisibility(View.GONE);
                            safeZoneNameText.setText(addr[0]);
                        }
                    } else {
                        safeZoneAddressText.setVisibility(View.GONE);
                        safeZoneNameText.setText(result);
                    }
                }
            }
        }
    }
}

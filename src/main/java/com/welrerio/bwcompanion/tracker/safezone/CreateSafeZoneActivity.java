/*
 * Lets the user create a new safe zone or edit a stored one, a named circle with a centre, a
 * radius, a type and an address, and sends it to the web service. onCreate reads the caller's
 * extras and, in edit mode, loads the zone from the local database; a new zone gets its centre in
 * setupInitialLocation once the location client connects and permission is held. Address lookups,
 * the place picker, the type dialog and the radius buttons all change the shared safeZone field
 * and redraw the map through updateMap and adjustMapZoom. Saving runs SaveSafeZoneTask, which
 * stores the server's copy locally and returns it to the caller as the activity result.
 */
package com.welrerio.bwcompanion.tracker.safezone;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.welrerio.bwcompanion.tracker.ui.AbstractMapFragment;
import com.welrerio.bwcompanion.tracker.ui.AmapMapFragment;
import com.welrerio.bwcompanion.tracker.ui.GoogleMapFragment;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.eventhistory.EventHistoryManager;
import com.welrerio.bwcompanion.tracker.utils.AddressInfo;
import com.welrerio.bwcompanion.tracker.utils.AddressResolver;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.PermissionUtils;
import app.core.wearable.device.state.AppPreferences;
import app.connection.DeviceForgetter;
import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for the API client connection, fused location updates, the
 * location settings check, clicks and permission results, so every one of these callbacks works on
 * the same fields.
 */
public class CreateSafeZoneActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener,
        ResultCallback<LocationSettingsResult>, View.OnClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {
    TextView addressText;
    MenuItem saveMenuItem;
    Context context;
    ImageView iconImage;
    EditText titleEdit;
    ImageView plusImage;
    ImageView minusImage;
    TextView meterText;
    RelativeLayout addressLayout;
    RelativeLayout rootLayout;
    /**
     * Working copy of the zone: empty for a new zone, replaced by the stored zone in edit mode and
     * by the server's parsed copy after a successful save. A latitude and longitude of exactly 0
     * are treated as "no position yet" in setupInitialLocation and updateMap.
     */
    SafeZone safeZone = new SafeZone();
    Dialog typeDialog;
    /**
     * Compared against screen points in adjustMapZoom; being static, one value is shared by every
     * instance of this activity.
     */
    static int viewHeight;
    Resources resources;
    protected Location lastLocation;
    AbstractMapFragment mapFragment;
    /**
     * Type name sent to the server as "type"; starts as "Home" for a new zone and is replaced
     * whenever the stored zone or the type dialog resolves a type.
     */
    private String safeZoneType;
    private ProgressDialog progressDialog;
    protected GoogleApiClient apiClient;
    protected LocationRequest locationRequest;
    protected LocationSettingsRequest locationSettingsRequest;
    private boolean editMode = false;
    /**
     * Set once a background address lookup returns a line; onCreateOptionsMenu uses it so the save
     * action starts hidden until then.
     */
    private boolean addressResolved = false;
    /**
     * When false, radii are shown in feet and converted through toDisplayRadius; the zone itself
     * holds meters.
     */
    private boolean metricUnits;
    /**
     * Both are in the display unit; defaultRadius is also the smallest radius the minus button
     * accepts.
     */
    private int defaultRadius, radiusStep;
    private int meterStringResId;
    private String deviceId, wearableId;
    /**
     * Passed in by the caller and handed back unchanged in the success result; -1 when the extra
     * is absent.
     */
    private int clickedPosition = -1;

    /**
     * Current camera zoom, reset in onCreate and nudged up or down by adjustMapZoom after each
     * redraw.
     */
    private static float mapZoom;

    /**
     * Both location permissions are checked and requested together; onRequestPermissionsResult
     * finishes the activity unless all of them are granted.
     */
    private String[] requiredPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Listener objects are built once from this activity and handed to the map fragment and the
     * title field; the title watcher is kept in a field so onDestroy can remove the same instance.
     */
    private AbstractMapFragment.ReadyCallback mapSelectionListener = new MapReadyListener(this);
    private AbstractMapFragment.ZoomChangeListener mapEventListener = new MapZoomListener(this);
    private TextWatcher titleWatcher = new TitleTextWatcher(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every launch starts from zoom 17, since the static value would otherwise carry over from
        // an earlier instance.
        this.mapZoom = 17f;
        context = this;
        resources = context.getResources();
        // Read before any radius is shown or converted, because toDisplayRadius depends on it.
        metricUnits = getResources().getBoolean(R.bool.metric_safezone_enabled);
        setContentView(R.layout.create_safe_zone);
        defaultRadius = resources.getInteger(R.integer.default_geofence_radius);
        radiusStep = resources.getInteger(R.integer.geofence_incremental_radius);
        meterStringResId = R.string.safe_zone_meters;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The caller supplies deviceId, used to build the service URLs and the local database
        // updates, and wearableId, used only when the server answers 403.
        if (getIntent() != null) {
            deviceId = getIntent().getStringExtra("deviceId");
            wearableId = getIntent().getStringExtra("wearableId");
        }
        titleEdit = findViewById(R.id.create_safe_zone_title);
        meterText = findViewById(R.id.create_safe_zone_meters);
        iconImage = findViewById(R.id.create_safe_zone_icon);
        plusImage = findViewById(R.id.create_radius_plus);
        minusImage = findViewById(R.id.create_radius_minus);
        addressText = findViewById(R.id.address);
        rootLayout = findViewById(R.id.root_layout);
        addressLayout = findViewById(R.id.address_view);
        // The fragment is added here, but drawing waits for the map's ready callback and for the
        // zone to have a position.
        setupMapFragment();
        addressLayout.setOnClickListener(this);
        plusImage.setOnClickListener(this);
        minusImage.setOnClickListener(this);
        progressDialog = new ProgressDialog(context);
        typeDialog = new Dialog(context);
        typeDialog.setContentView(R.layout.safezone_type_dialog);
        // Order matters: the settings request wraps locationRequest, so createLocationRequest must
        // run before buildLocationSettingsRequest, and checkLocationEnabled then needs both the
        // client and the settings request.
        buildApiClient();
        createLocationRequest();
        buildLocationSettingsRequest();
        checkLocationEnabled();
        if (getIntent() != null) {
            String title;
            int iconResId = R.drawable.ic_safezone_home;
            title = getString(R.string.create_new_safe_zone_title);
            // A blank "_id" extra means create mode; any other value is looked up in the local
            // database and switches to edit mode.
            String safeZoneId = getIntent().getStringExtra("_id");
            clickedPosition = getIntent().getIntExtra("safezone_clicked_position", -1);
            if (CommonUtils.isBlank(safeZoneId)) {
                editMode = false;
                // The default radius is already in the display unit, so it is shown without
                // conversion.
                String safeRadius = getString(meterStringResId, defaultRadius);
                meterText.setText(safeRadius);
                safeZoneType = "Home";
            } else {
                editMode = true;
                safeZone = UgsDBHelper.getSafeZone(context, safeZoneId);
                if (safeZone != null) {
                    String safeZoneName = safeZone.getName();
                    title = getString(R.string.edit_safe_zone_title, safeZoneName);
                    titleEdit.setText(safeZoneName);
                    String address = safeZone.getAddress();
                    double lat = safeZone.getLatitude();
                    double lng = safeZone.getLongitude();
                    // A stored zone without an address shows its coordinates (or empty text) at
                    // once and fills in the address when the background lookup finishes.
                    if (CommonUtils.isBlank(address)) {
                        showCoordinates(lat, lng);
                        new AddressLookupTask(context).execute(new Double[]{lat, lng});

                    } else {
                        addressText.setText(safeZone.getAddress());
                    }
                    // The stored radius is in meters; converting with reverse set gives the
                    // displayed value, rounded to the step when feet are used.
                    int displayRadius = (int) toDisplayRadius(safeZone.getRadius(), true);
                    String meter = getString(meterStringResId, displayRadius);
                    meterText.setText(meter);
                    String type = safeZone.getType();
                    // The stored type string is resolved to a display name and icon; the name
                    // becomes the type sent on save.
                    SafeZoneType safeZoneType = new SafeZoneType();
                    SafeZoneType.SafeZoneTypeInfo info = safeZoneType.resolveType(context, type);
                    this.safeZoneType = info.getName();
                    iconResId = info.getIconResId();
                } else {
                    // The zone is no longer stored, so there is nothing to edit.
                    finish();
                    return;
                }
            }
            iconImage.setImageResource(iconResId);
            getSupportActionBar().setTitle(title);
        }
        // The watcher is attached only after the stored name has been put into titleEdit, so
        // filling it in does not reach the watcher.
        titleEdit.addTextChangedListener(titleWatcher);
        titleEdit.requestFocus();
        iconImage.setOnClickListener(new ShowDialogClickListener(this));
    }

    /**
     * Runs after the client connects and location permission is held. Only a zone still at 0,0 is
     * seeded: it takes the last known device position if there is one (otherwise it stays at 0,0),
     * the default radius converted to meters, and a background address lookup when online. A zone
     * that already has a position is just drawn.
     */
    private void setupInitialLocation() {
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        double latitude = safeZone.getLatitude();
        double longitude = safeZone.getLongitude();
        if (latitude == 0 && longitude == 0) {
            if (lastLocation != null) {
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
            }
            safeZone.setLatitude(latitude);
            safeZone.setLongitude(longitude);
            // defaultRadius is in display units, so it is converted before storing; e.g. in feet
            // mode a default of 300 is stored as about 91.4 m.
            safeZone.setRadius(toDisplayRadius(defaultRadius, false));
            showCoordinates(latitude, longitude);
            // With no last location the centre is still 0,0, so updateMap only clears the outline
            // and draws nothing.
            updateMap();
            if (CommonUtils.isNetworkConnected(context)) {
                new AddressLookupTask(context).execute(new Double[]{latitude, longitude});
            } else {
                showSnackbar(getString(R.string.no_internet));
            }
        } else {
            updateMap();
        }
    }

    /**
     * Hides the soft keyboard for the window holding the address view; does nothing before that
     * view has been found.
     */
    private void hideKeyboard() {
        if (addressText != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(addressText.getWindowToken(), 0);
        }
    }

    /**
     * Exactly "google" selects the Google map fragment; any other preference value, including
     * null, selects the other one. The ready and zoom listeners are set before the fragment is
     * committed, so its first events already have a receiver.
     */
    private void setupMapFragment() {
        String mapViewType = AppPreferences.getDefaultMapView(context);
        if("google".equals(mapViewType)) {
            mapFragment = new GoogleMapFragment();
        } else {
            mapFragment = new AmapMapFragment();
        }
        mapFragment.setReadyCallback(mapSelectionListener);
        mapFragment.setZoomListener(mapEventListener);
        mapFragment.setZoomControlsEnabled(false);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.map_view_container, mapFragment);
        fragmentTransaction.commit();
    }

    /**
     * Subscribes this activity to fused updates using locationRequest; each update only refreshes
     * lastLocation, and the request's status goes to a callback object built from this activity.
     */
    private void requestLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this)
                .setResultCallback(new GeofenceAddCallback(this));
    }

    /**
     * Redraws the zone: removes the previous outline for this zone id, then, if neither coordinate
     * is exactly 0, adds a marker labelled with the current address text, the circle with its
     * radius in meters, and refits the zoom. A failed clear is only logged, so drawing still goes
     * ahead.
     */
    final void updateMap() {
        double latitude = safeZone.getLatitude();
        double longitude = safeZone.getLongitude();
        float radius = safeZone.getRadius();
        String safeZoneId = safeZone.getId();
        try {
            mapFragment.clearOutline(null, safeZoneId);
        } catch (AbstractMapFragment.ClearOutlineFailedException e) {
            e.printStackTrace();
        }
        if (latitude != 0.0 && longitude != 0.0) {
            if (mapFragment != null) {
                mapFragment.addMarker(safeZoneId,
                        latitude, longitude, null, addressText.getText().toString(), null, null);
                mapFragment.addCircle(safeZoneId, latitude, longitude, radius, null);
                adjustMapZoom(latitude, longitude, radius);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 is the place autocomplete started from onClick. A picked place replaces the
        // centre and address text, keeps the radius, redraws and reveals save; a cancelled pick
        // changes nothing.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                LatLng latLng = place.getLatLng();
                safeZone.setLatitude(latLng.latitude);
                safeZone.setLongitude(latLng.longitude);
                addressText.setText(place.getAddress());
                updateMap();
                saveMenuItem.setVisible(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving by Back reports RESULT_CANCELED, so the caller receives no zone.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Handles the address row and the two radius buttons; both radius branches compute in
        // display units and store meters.
        int id = v.getId();
        switch (id) {
            case R.id.address_view: {
                // The place picker needs a network, so offline taps only show a message.
                if (!CommonUtils.isNetworkConnected(context)) {
                    showSnackbar(getString(R.string.no_internet));
                    break;
                }
                // LAT_LNG and ADDRESS are the fields onActivityResult reads from the chosen place.
                List<Place.Field> fields = Arrays.asList(
                        Place.Field.ID,
                        Place.Field.NAME,
                        Place.Field.LAT_LNG,
                        Place.Field.ADDRESS);
                Intent intent = new Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.OVERLAY, fields)
                        .build(this);
                startActivityForResult(intent, 2);
                break;
            }
            case R.id.create_radius_minus: {
                saveMenuItem.setVisible(true);
                // Minus stops at defaultRadius: with a default of 100 and a step of 50, 150
                // becomes 100, while a tap at 100 would give 50 and is ignored.
                float radius = toDisplayRadius(safeZone.getRadius(), true) - radiusStep;
                if(radius >= defaultRadius) {
                    safeZone.setRadius(toDisplayRadius(radius, false));
                    meterText.setText(getString(meterStringResId, (int) radius));
                    updateMap();
                }
                break;
            }
            case R.id.create_radius_plus: {
                // Plus has no upper bound; each tap adds one step in display units.
                float radius = toDisplayRadius(safeZone.getRadius(), true) + radiusStep;
                meterText.setText(getString(meterStringResId, (int) radius));
                safeZone.setRadius(toDisplayRadius(radius, false));
                saveMenuItem.setVisible(true);
                updateMap();
                break;
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Seeds the initial location only while no location has been recorded. From API 23 on,
        // permission is checked first; if any is missing, a request with code 1009 is sent and
        // onRequestPermissionsResult continues to setupInitialLocation.
        if (lastLocation == null) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (checkPermissions(requiredPermissions, 1009)) {
                    setupInitialLocation();
                }
            } else {
                setupInitialLocation();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_single_action, menu);
        saveMenuItem = menu.findItem(R.id.action);
        // The save action stays hidden until an address lookup succeeds or another edit sets it
        // visible through saveMenuItem.
        saveMenuItem.setVisible(addressResolved);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Removes the title watcher and closes the lookup progress dialog so it is not left
        // showing after the activity is destroyed.
        super.onDestroy();
        if (titleEdit != null) {
            titleEdit.removeTextChangedListener(titleWatcher);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only records the newest fix; onConnected reads lastLocation to decide whether the
        // initial setup is still pending.
        lastLocation = location;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action) {
            hideKeyboard();
            saveSafeZone();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates run only between onResume and onPause, and only while the client is
        // connected.
        if (apiClient != null && apiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any outcome without all location permissions closes the activity with a message.
        // Otherwise code 1009 resumes the initial location setup and 1010 resumes the update
        // request.
        if (!PermissionUtils.arePermissionsGranted(this, requiredPermissions)) {
            Toast.makeText(this, getString(R.string.missing_required_permission), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (requestCode == 1009) {
            setupInitialLocation();
        } else if (requestCode == 1010) {
            requestLocationUpdates();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (apiClient != null && apiClient.isConnected()) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The client connects on start and disconnects in onStop; onConnected then drives the
        // initial location setup.
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation reports RESULT_CANCELED like Back does.
        setResult(RESULT_CANCELED);
        finish();
        hideKeyboard();
        return super.onSupportNavigateUp();
    }

    /**
     * Receives a view from the type dialog; that view's numeric id, turned into a string, is what
     * resolveType receives. The resolved name and icon replace the current ones and the save
     * action is shown.
     */
    public void szTypeClick(View v) {
        saveMenuItem.setVisible(true);
        typeDialog.dismiss();
        String type = String.valueOf(v.getId());
        SafeZoneType safeZoneType = new SafeZoneType();
        SafeZoneType.SafeZoneTypeInfo info = safeZoneType.resolveType(context, type);
        this.safeZoneType = info.getName();
        iconImage.setImageResource(info.getIconResId());
    }

    /**
     * A blank title blocks saving with an error on the field. Otherwise the name and address are
     * copied into safeZone and the save task runs if online; centre, radius and type were already
     * set by earlier steps.
     */
    private void saveSafeZone() {
        if (CommonUtils.isBlank(titleEdit.getText())) {
            titleEdit.requestFocus();
            titleEdit.setError(getString(R.string.enter_safe_zone_name_error));
        } else {
            String address = addressText.getText().toString();
            // A blank address is sent as a single space; after a successful save onPostExecute
            // turns a single space back into an empty string.
            if (CommonUtils.isBlank(address)) {
                address = " ";
            }
            safeZone.setName(titleEdit.getText().toString());
            safeZone.setAddress(address);
            if (CommonUtils.isNetworkConnected(context)) {
                hideKeyboard();
                new SaveSafeZoneTask(context, editMode, deviceId, wearableId).execute();
            } else {
                showSnackbar(getString(R.string.no_internet));
            }
        }
    }

    /**
     * The client carries only the location API, with this activity as both connection listeners;
     * connecting happens in onStart.
     */
    protected synchronized void buildApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        apiClient = builder.build();
    }

    /**
     * Wraps locationRequest, so that request must already exist.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();
    }

    protected void checkLocationSettings() {
        // The asynchronous answer arrives in onResult below.
        LocationServices.SettingsApi.checkLocationSettings(apiClient, locationSettingsRequest).setResultCallback(this);
    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        com.google.android.gms.common.api.Status status = locationSettingsResult.getStatus();
        // On success location updates start; when the settings can be fixed by the user, the
        // system dialog is shown with request code 1. Other status codes do nothing.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS: {
                startLocationUpdates();
                break;
            }
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                try {
                    status.startResolutionForResult(CreateSafeZoneActivity.this, 1);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        // Asks for high-accuracy fixes about every 10 seconds and no more often than every 5
        // seconds (values in milliseconds).
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public void checkLocationEnabled() {
        LocationManager locationManager = (LocationManager) context.
                getSystemService(Context.LOCATION_SERVICE);
        // Runs the settings check when either the GPS or the network provider is off; a provider
        // whose status query throws counts as off, since its flag stays false.
        if (locationManager != null) {
            boolean gps_enabled = false;
            boolean network_enabled = false;
            try {
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }
            try {
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }
            if (!gps_enabled || !network_enabled) {
                checkLocationSettings();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    protected void startLocationUpdates() {
        // Same permission pattern as onConnected, with code 1010 so the permission result resumes
        // requestLocationUpdates.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkPermissions(requiredPermissions, 1010)) {
                requestLocationUpdates();
            }
        } else {
            requestLocationUpdates();
        }
    }

    protected void stopLocationUpdates() {
        // Unsubscribes this activity from fused updates; the status goes to a callback object
        // built from this activity.
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient,
                this).setResultCallback(new GeofenceRemoveCallback(this));
    }

    void showCoordinates(double latitude, double longitude){
        // Shows raw coordinates as "lat, lng" only when location events are enabled in
        // EventHistoryManager; otherwise the address field is cleared until a lookup fills it.
        if(EventHistoryManager.locationEventEnabled) {
            addressText.setText(latitude + ", " + longitude);
        }else{
            addressText.setText("");
        }
    }

    /**
     * Resolves a latitude and longitude to an address line off the main thread while the
     * activity's shared progress dialog is shown. The parameters must be passed as latitude first,
     * then longitude.
     */
    class AddressLookupTask extends AsyncTask<Double, String, String> {

        WeakReference<Context> contextRef;

        public AddressLookupTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Double... params) {
            double latitude = params[0];
            double longitude = params[1];

            AddressInfo addressInfo = AddressResolver.resolveAddress(
                    contextRef.get(), latitude, longitude);
            // A missing result or a blank line gives null, which onPostExecute treats as no
            // address found.
            if (addressInfo != null && !CommonUtils.isBlank(addressInfo.getAddressLine())) {
                return addressInfo.getAddressLine();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.setMessage(getString(R.string.getting_location_text));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(String address) {
            super.onPostExecute(address);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Only a found address marks the address resolved and reveals save; otherwise the
            // coordinates or empty text stay in place.
            if (address != null) {
                addressText.setText(address);
                addressResolved = true;
                if (saveMenuItem != null) {
                    saveMenuItem.setVisible(true);
                }
            }
        }
    }

    public void showSnackbar(final String _msg) {
        // A duration of 0 matches Snackbar.LENGTH_LONG.
        Snackbar.make(rootLayout, _msg, 0).show();
    }

    // Converts between stored meters and the displayed unit; feet are rounded to the nearest radius step
    private float toDisplayRadius(float metricRadius, boolean reverse) {
        // In metric mode both directions return the value unchanged.
        if(metricUnits) {
            return metricRadius;
        }else {
            // With reverse set, meters become feet rounded to the nearest step, and a remainder of
            // exactly half a step rounds down. E.g. step 50: 100 m gives 328 ft, 328 / 50 = 6
            // remainder 28, 28 > 25, so 7 × 50 = 350.
            if(reverse) {
                int footRadius = (int) (metricRadius * 3.28084f);
                int quotient = footRadius/radiusStep;
                return ((footRadius%radiusStep > radiusStep/2)? quotient+1 : quotient) *radiusStep;
            }else {
                // Without reverse, feet become meters with no rounding, e.g. 350 ft gives about
                // 106.7 m.
                return metricRadius / 3.28084f;
            }
        }
    }


    /**
     * Sends the zone to the web service and, on status 200, replaces safeZone with the server's
     * parsed copy, writes it to the local database and records the returned desired version, all
     * on the background thread. onPostExecute then returns the zone to the caller or shows a
     * failure.
     */
    private class SaveSafeZoneTask extends AsyncTask<String, String, TrackerInfo>  {
        WeakReference<Context> contextRef;
        /**
         * Its own dialog, separate from the activity's lookup dialog.
         */
        ProgressDialog progressDialog;
        String deviceId, wearableId;
        boolean isUpdate;

        public SaveSafeZoneTask(Context context, boolean isUpdate, String deviceId, String wearableId) {
            contextRef = new WeakReference<>(context);
            this.isUpdate = isUpdate;
            this.deviceId = deviceId;
            this.wearableId = wearableId;
        }

        @Override
        protected TrackerInfo doInBackground(String... params) {
            TrackerInfo info = null;
            try {
                String url;
                // An update addresses this zone by its id; a new zone goes to the device's
                // collection URL.
                if (isUpdate) {
                    url = ServiceUrls.buildSafeZoneUrl(contextRef.get(), CreateSafeZoneActivity.this.deviceId, safeZone.getId());
                } else {
                    url = ServiceUrls.buildSafeZonesUrl(contextRef.get(), CreateSafeZoneActivity.this.deviceId);
                }
                // The body nests the zone as {"desired": {"safezone": {...}}}, with the radius in
                // meters and the type from safeZoneType.
                JSONObject szJson = new JSONObject();
                szJson.put("lat", safeZone.getLatitude());
                szJson.put("lng", safeZone.getLongitude());
                szJson.put("radius", safeZone.getRadius());
                szJson.put("type", safeZoneType);
                szJson.put("title", safeZone.getName());
                szJson.put("address", safeZone.getAddress());
                JSONObject safeZoneJson = new JSONObject();
                safeZoneJson.put("safezone", szJson);
                JSONObject payloadJson = new JSONObject();
                payloadJson.put("desired", safeZoneJson);
                info = WebServiceJson.saveJsonResult(contextRef.get(), url, payloadJson, isUpdate);
                int status = info.getCode();
                if (status == 200) {
                    // The parsed response replaces safeZone, so the caller receives the server's
                    // version rather than the edited copy.
                    safeZone = UgsDBHelper.parseSafeZone(CreateSafeZoneActivity.this.deviceId, info.getData());
                    if (isUpdate) {
                        UgsDBHelper.updateSafeZone(contextRef.get(), safeZone);
                    } else {
                        UgsDBHelper.insertSafeZone(contextRef.get(), UgsDBHelper.toSafeZoneValues(safeZone));
                    }
                    // The response's desired object must hold a version string; if it is missing,
                    // the JSONException is caught after the zone was already written locally, and
                    // the task still returns info with code 200.
                    JSONObject desiredJson = info.getData().getJSONObject("desired");
                    String version = desiredJson.getString("version");
                    UgsDBHelper.updateDesiredVersion(contextRef.get(), CreateSafeZoneActivity.this.deviceId, version);
                }else if(info != null && 403 == status){
                    DeviceForgetter deviceForgetter = new DeviceForgetter();
                    deviceForgetter.removeDeviceData(contextRef.get(), deviceId, wearableId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return info;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(contextRef.get());
            if (isUpdate) {
                progressDialog.setMessage(getString(R.string.updating_safe_zone_text));
            } else {
                progressDialog.setMessage(getString(R.string.adding_safe_zone_text));
            }
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(TrackerInfo info) {
            super.onPostExecute(info);
            // The dialog is dismissed only while the context is still reachable.
            if (contextRef.get() != null && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Success hands back the saved zone, whether it was an update, and the caller's list
            // position.
            if(info != null && 200 ==info.getCode()) {
                if (safeZone.getAddress().equals(" ")) {
                    safeZone.setAddress("");
                }
                Intent output = new Intent();
                output.putExtra("safezone_object", safeZone);
                output.putExtra("safezone_is_update", isUpdate);
                output.putExtra("safezone_clicked_position", clickedPosition);
                setResult(Activity.RESULT_OK, output);
                finish();
            }else if(info != null && 403 == info.getCode()){
                DeviceForgetter deviceForgetter = new DeviceForgetter();
                deviceForgetter.forgetDevice(contextRef.get(), wearableId);
                setResult(5);
                finish();
            } else {
                if (isUpdate)
                    showSnackbar(getString(R.string.safe_zone_update_failed));
                else
                    showSnackbar(getString(R.string.safe_zone_add_failed));
            }
        }
    }

    /**
     * Projects the centre and a point one radius away to screen coordinates and uses their
     * vertical distance x to step mapZoom. The circle is first redrawn at the current zoom when x
     * is 0 or the centre's screen y differs from viewHeight. Then x near the full height zooms out
     * by 0.5, and x up to about half the height zooms in, by 0.2 at zoom 17 or above and 0.5
     * below, each followed by another redraw; one step is taken per call.
     */
    public void adjustMapZoom(Double latitude, Double longitude, float radius) {
        Point point1 = mapFragment.latLngToPoint(latitude, longitude);
        Point point2 = toMapPoint(latitude, longitude, radius);
        int x = Math.abs(point1.y - point2.y);
        if (x == 0 || viewHeight != point1.y) {
            mapFragment.drawCircle(latitude, longitude, mapZoom);
        }
        try {
            // E.g. viewHeight 800: zoomRangeHigh is 50 and doubleHeight 750, so x of 700 or more
            // zooms out, x from 1 to 375 zooms in, and 376 to 699 leaves the zoom as it is.
            int zoomRangeHigh = viewHeight / 16;
            int doubleHeight = viewHeight - zoomRangeHigh;
            if ((x + zoomRangeHigh) >= doubleHeight) {
                mapZoom = mapZoom - 0.5f;
                mapFragment.drawCircle(latitude, longitude, mapZoom);
            }else if (x != 0 && x <= (viewHeight - zoomRangeHigh) / 2) {
                if (mapZoom >= 17) {
                    mapZoom = mapZoom + 0.2f;
                } else {
                    mapZoom = mapZoom + 0.5f;
                }
                mapFragment.drawCircle(latitude, longitude, mapZoom);
            }
        } catch (ArithmeticException e) {
            e.printStackTrace();
        }
    }

    // Screen point of the spot lying the given radius north-east of the centre
    private Point toMapPoint(double lat, double lng, double radius_m) {
        // The radius divided by 6378100 is used as an angle in radians, turned into degrees and
        // added to the latitude; the longitude offset is also divided by cos(lat), so it grows
        // away from the equator. E.g. 100 m at the equator adds about 0.000898 degrees to each.
        double lat_rad = lat * Math.PI / 180;
        double deg_per_meter_lat = radius_m / 6378100;
        double deg_per_meter_lng = radius_m / (Math.cos(lat_rad) * 6378100);
        double lat2 = deg_per_meter_lat * 180 / Math.PI + lat;
        double lng2 = deg_per_meter_lng * 180 / Math.PI + lng;
        return mapFragment.latLngToPoint(lat2, lng2);
    }

    /**
     * Returns true only when every listed permission is already held. Otherwise it requests just
     * the missing ones under reqCode and returns false, leaving the follow-up to
     * onRequestPermissionsResult; callers reach it only on API 23 or later, which
     * requestPermissions needs.
     */
    private boolean checkPermissions(String[] permissions, int reqCode) {
        boolean granted = true;
        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                permissionsToRequest.add(permission);
            }
        }
        if (granted) {
            return true;
        } else {
            String[] permissionArray = new String[permissionsToRequest.size()];
            permissionsToRequest.toArray(permissionArray);
            requestPermissions(permissionArray, reqCode);
            return false;
        }
    }
}

/*
 * Shows tracked wearables and the supervising phone on a map and keeps their markers current.
 * onCreateView builds a location client, checks the providers and installs a GoogleMapFragment or
 * AmapMapFragment child. The child's onReady sets isTracking, attaches a record listener and
 * requests the members' current locations. Records arriving through LocationEventListener go to
 * the CacheListener host, then refreshMarkers redraws either the supervisor plus every member
 * (mode 1) or only the selected member (mode 2). The phone's own fixes are stored on the
 * registry's supervisor entry.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welrerio.bwcompanion.tracker.eventhistory.EventHistoryManager;
import com.welrerio.bwcompanion.tracker.eventhistory.EventLocation;
import com.welrerio.bwcompanion.tracker.eventhistory.HistoryEvent;
import com.welrerio.bwcompanion.tracker.eventhistory.RecordListener;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.ImageUtils;
import com.welrerio.bwcompanion.tracker.utils.PermissionUtils;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import app.core.wearable.device.model.CacheListener;
import app.core.wearable.device.model.GeoPoint;
import app.core.wearable.device.model.TrackerEventData;
import app.core.wearable.device.state.AppPreferences;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.sprint.watchmego.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TrackerViewFragment extends BaseTrackerFragment implements
        AbstractMapFragment.ReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        LocationListener,
        ResultCallback<LocationSettingsResult> {

    static final String TAG = TrackerViewActivity.class.getName();
    /**
     * Static, so one flag is shared by every instance of this fragment. It is set in onResume and
     * cleared in onPause, and loadMarkerImage skips non-supervisor markers while it is false.
     */
    private static boolean isResumed = false;
    private static float defaultZoom = 0;

    protected GoogleApiClient googleApiClient;
    protected Location lastLocation;
    protected LocationRequest locationRequest;
    protected LocationSettingsRequest locationSettingsRequest;


    private Resources resources;
    private EventHistoryManager historyManager;

    private static final String[] LOCATION_PERMISSIONS =
            new String[]{
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };

    public TrackerViewFragment() {
    }

    public static TrackerViewFragment newInstance() {
        TrackerViewFragment fragment = new TrackerViewFragment();
        return fragment;
    }

    private final int defaultPriority = 5;
    /**
     * False until onReady runs, and reset by switchToMapView. refreshMarkers, addMarker,
     * updateMarkerTitle and refreshMapIfTracking return early while it is false, so nothing is
     * drawn into a map that has not reported ready.
     */
    private boolean isTracking = false;
    /**
     * Activity captured in onCreateView; it supplies resources and serves as the Glide context.
     */
    private Context hostContext;
    private double minDistanceChange = 0.00005;
    /**
     * Set through setAutoCenter. When true, a new record for the selected member in mode 2 zooms
     * and centers on it.
     */
    private boolean autoCenter = false;
    /**
     * Host activity, set in onAttach and cleared in onDetach; LocationEventListener returns early
     * while it is null.
     */
    CacheListener interactionListener;
    /**
     * Replaced on each setupMapFragment call; every marker, circle, track and clear call goes to
     * it.
     */
    private AbstractMapFragment mapFragment;

    /**
     * Builds the client with this fragment as connection callback. It also builds a request for
     * fixes every 10 s (10000 ms), at most every 5 s, and only after 50 m of movement, wrapped in
     * the settings request that onResult answers. The client is connected only in onStart.
     */
    private void buildLocationClient() {
        GoogleApiClient.Builder mGoogleApiClientBuilder = new GoogleApiClient.Builder(getContext());
        mGoogleApiClientBuilder.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
        mGoogleApiClientBuilder.addApi(LocationServices.API);
        googleApiClient = mGoogleApiClientBuilder.build();

        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000L * 10);
        locationRequest.setFastestInterval(1000L * 5);
        locationRequest.setPriority(100);
        locationRequest.setSmallestDisplacement(50.0F);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();
    }

    /**
     * Starts an asynchronous check of the device location settings against
     * locationSettingsRequest, and the outcome arrives in onResult. Does nothing before
     * buildLocationClient has run.
     */
    private void stopLocationUpdates() {
        if (googleApiClient != null) {
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, locationSettingsRequest).setResultCallback(this);
        }
    }

    /**
     * Each provider is queried in its own try, so a failure on one leaves only that flag false.
     * The settings check runs only when both GPS and network are off, and its onResult can prompt
     * the user to enable location.
     */
    private void checkLocationProviders() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            boolean network_enabled = false, gps_enabled = false;
            try {
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            try {
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }

            if (!gps_enabled && !network_enabled) {
                stopLocationUpdates();
            }
        }
    }

    /**
     * Picks GoogleMapFragment only when the stored preference is exactly "google", and
     * AmapMapFragment for any other value including null. It registers this fragment as the ready
     * callback and swaps the map into the container. commit is scheduled rather than immediate, so
     * onReady comes later.
     */
    private void setupMapFragment() {
        if ("google".equals(AppPreferences.getDefaultMapView(getActivity()))) {
            mapFragment = new GoogleMapFragment();
        } else {
            mapFragment = new AmapMapFragment();
        }
        mapFragment.setReadyCallback(this);

        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        final int id = R.id.tracker_view_container;
        transaction.replace(id, mapFragment);
        transaction.commit();
    }

    @Override
    public void onReady() {

        historyManager.setListener(getContext(), new LocationEventListener());
        isTracking = true;
        String[] memberIds = null;
        if (mode == 1) {
            ArrayList<String> devices = new ArrayList();
            for (Map.Entry<String, TrackerEventData> entry : wearableRegistry.membersByKey.entrySet()) {
                TrackerEventData member = entry.getValue();
                if ("watch".equals(member.getType()))
                    devices.add(member.getId());
            }

            memberIds = new String[devices.size()];
            memberIds = devices.toArray(memberIds);

        } else if (mode == 2) {
            if ("watch".equals(wearableRegistry.selectedMember.getType()))
                memberIds = new String[]{wearableRegistry.selectedMember.getId()};
        }

        showCurrentLocations(memberIds);
        refreshMarkers(true, true);
    }


    /**
     * Requests ongoing updates first, which may prompt for permission with code 1000, then reads
     * the last known fix. When the device has no fix, nothing is stored. A fix is copied into the
     * supervisor entry only while tracking, and in mode 1 the markers are redrawn without moving
     * the camera.
     */
    private void handleLastLocation() {
        requestLocationIfPermitted();
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (lastLocation != null) {
            if (isTracking) {
                EventLocation location = new EventLocation();
                location.setLatitude(lastLocation.getLatitude());
                location.setLongitude(lastLocation.getLongitude());
                location.setAccuracy(lastLocation.getAccuracy());
                wearableRegistry.lastSupervisor.setLocation(location);
                if (mode == 1) {
                    refreshMarkers(false, false);
                }
            }
        }
    }

    /**
     * Subscribes this fragment as LocationListener; the status of the subscription goes to
     * WearableStatusCallback.
     */
    private void requestLocationUpdates() {
        if (googleApiClient != null) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this)
                    .setResultCallback(new WearableStatusCallback(this));
        }
    }

    /**
     * Before Android M permissions are granted at install, so updates are requested directly. From
     * M on, missing permissions are requested with code 1000, and onRequestPermissionsResult
     * resumes the subscription once they are granted.
     */
    private void requestLocationIfPermitted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasPermissionsOrRequest(LOCATION_PERMISSIONS, 1000))
                requestLocationUpdates();
        } else {
            requestLocationUpdates();
        }
    }

    /**
     * Called from onDestroyView only while the client is connected.
     */
    private void removeLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this).setResultCallback(new WearableStatusCallbackAlt(this));
    }

    @Override
    public void updateWatch(TrackerEventData watch) {

        refreshMarkers(true, true);
    }

    @Override
    public void removeWatch(TrackerEventData watch) {

        if (mode == 2) {
            if (watch.getId().equals(wearableRegistry.selectedMember.getId())) {
                refreshMarkers(true, true);
            }
        } else {
            refreshMarkers(false, false);
        }
    }

    @Override
    public void refreshMap() {
        String[] memberIds = null;
        if (mode == 1) {
            ArrayList<String> devices = new ArrayList();
            for (Map.Entry<String, TrackerEventData> entry : wearableRegistry.membersByKey.entrySet()) {
                TrackerEventData member = entry.getValue();
                devices.add(entry.getKey());

                String type = member.getType();
            }

            memberIds = new String[devices.size()];
            memberIds = devices.toArray(memberIds);

        } else if (mode == 2) {
            memberIds = new String[]{wearableRegistry.selectedMember.getId()};
        }

        showCurrentLocations(memberIds);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Context context) {
        // Fails at once when the host activity does not implement CacheListener, because
        // LocationEventListener reports loaded records only through it.
        super.onAttach(context);
        if (context instanceof CacheListener) {
            interactionListener = (CacheListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ITrackerFragmentInteraction");
        }
    }


    @Override
    public void onConnected(Bundle bundle) {

        if (getContext() == null)
            return;

        if (lastLocation == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (hasPermissionsOrRequest(LOCATION_PERMISSIONS, 1001))
                    handleLastLocation();
            } else {
                handleLastLocation();
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hostContext = getActivity();
        View view = inflater.inflate(R.layout.fragment_tracker_view, container, false);
        resources = hostContext.getResources();
        historyManager = EventHistoryManager.getInstance();

        buildLocationClient();
        checkLocationProviders();
        setupMapFragment();

        return view;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        historyManager.reset();

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        if (googleApiClient != null && googleApiClient.isConnected()) {
            removeLocationUpdates();
            googleApiClient.disconnect();
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        this.interactionListener = null;
    }

    @Override
    public void onHiddenChanged(boolean shown) {

        super.onHiddenChanged(shown);
        if (!shown) {
            historyManager.setListener(getContext(), new LocationEventListener());
            refreshMapIfTracking();
            refreshMarkers(true, false);
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        TrackerLog.debug(TAG, "************ onLocationChanged ************** " + location.toString());
        if (getContext() == null)
            return;

        lastLocation = location;
        if (lastLocation != null) {

            if (isTracking) {
                EventLocation supervisorLocation = new EventLocation();
                supervisorLocation.setLatitude(lastLocation.getLatitude());
                supervisorLocation.setLongitude(lastLocation.getLongitude());
                supervisorLocation.setAccuracy(lastLocation.getAccuracy());
                wearableRegistry.lastSupervisor.setLocation(supervisorLocation);
                if (mode == 1) {
                    refreshMarkers(false, false);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (!PermissionUtils.allPermissionsGranted(permissions, grantResults))
            return;

        if (requestCode == 1000) {
            requestLocationUpdates();
        } else {
            handleLastLocation();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        refreshMarkers(true, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void hideWatch(TrackerEventData watch) {
        updateMarkerTitle(watch.getId(), resources.getString(R.string.marker_type_kid));
    }

    @Override
    public void handleIntent(Intent intent) {

        boolean singleView = "singleView".equals(intent.getAction());
        boolean groupView = "groupView".equals(intent.getAction());
        boolean center = false;
        boolean zoom = false;

        if (singleView) {
            zoom = center = true;
        } else if (groupView) {
            zoom = false;
            center = false;
        } else if ("com.welrerio.bwcompanion.tracker.agents.geofence.ShowAlert".equals(intent.getAction())) {
            zoom = true;
            center = false;
        }

        refreshMarkers(zoom, center);
    }

    @Override
    public void clearAll() {

        refreshMarkers(false, false);
    }

    @Override
    public void setMode(int mode) {

        super.setMode(mode);
        refreshMapIfTracking();
    }

    @Override
    public void showWatch(TrackerEventData watch) {
        removeWatch(watch);
    }

    /**
     * Nothing is requested for null or empty ids. Results are delivered to a
     * WearableEventHistoryListener, not to LocationEventListener.
     */
    private void showCurrentLocations(String[] memberIds) {
        if (memberIds != null && memberIds.length > 0) {
            historyManager.requestLocations(getContext(), memberIds, new WearableEventHistoryListener(this));
        }
    }

    /**
     * Receives location records from the history manager, and only the first record of each batch
     * is handled. It is reported as notified under the filter below and written to the cache. Mode
     * 2 then redraws only for the selected member, moving the camera when autoCenter is on, while
     * mode 1 redraws all markers without moving.
     */
    private class LocationEventListener implements RecordListener {

        @Override
        public void onRecordsLoaded(String type, int count, List<HistoryEvent> records) {
            // Drops results that arrive after the fragment is detached or while the host listener
            // is gone.
            if (!isAdded() || interactionListener == null) return;
            interactionListener.onLoadingDone();
            if (records.get(0) != null) {
                HistoryEvent record = records.get(0);
                TrackerLog.info(TAG,
                        " The current location of wearable is  latitude: " + record.getLocation().getLatitude()
                                + " longitude: " + record.getLocation().getLongitude() + " userID: " + record.getMemberId());

                // Location records reach onWatchNotified only when locationEventEnabled is set;
                // records of any other type always do.
                if (EventHistoryManager.locationEventEnabled || !record.getType().equals("location")) {
                    interactionListener.onWatchNotified(record.getMemberId());
                }

                // The cache takes the new location first, so the markers redrawn below show it.
                interactionListener.onMemberUpdated(record);

                if (mode == 2
                        && wearableRegistry.selectedMember != null
                        && record.getMemberId().equals(wearableRegistry.selectedMember.getId())) {
                    refreshMarkers(autoCenter, autoCenter);
                } else if (mode == 1) {
                    refreshMarkers(false, false);
                }
            }
        }

        @Override
        public void addRecord(HistoryEvent record) {
            // The member id is passed as the type and -1 as the count. onLoadingDone is then called a
            // second time.
            onRecordsLoaded(record.getMemberId(), -1, Collections.singletonList(record));
            if (interactionListener == null) return;
            interactionListener.onLoadingDone();
        }

        @Override
        public void showStatus(String status, int errorCode) {

        }


        @Override
        public void onRecordsUpdated(String status, int errorCode, List<HistoryEvent> records) {
        }
    }

    /**
     * The supervisor gets the bundled parent pin synchronously and is drawn without centering,
     * whatever center says. Other members are skipped while the fragment isn't resumed. Otherwise
     * Glide fetches the member image circle-cropped at 400 by 400 pixels, with the default watch
     * image as placeholder and on error, and WearableImageLoadListener receives the bitmap with
     * the marker type and camera flags.
     */
    private void loadMarkerImage(final TrackerEventData member, final String markerType, final boolean zoom, final boolean center) {

        if (member == null) {
            return;
        }

        String memberType = member.getType();
        if ("supervisor".equals(memberType)) {
            Bitmap ic_parent_pin = BitmapFactory.decodeResource(getResources(), R.drawable.ic_parent_pin_image);
            addMarker(member, markerType, zoom, false, ic_parent_pin);

        } else {

            if (!isResumed) {
                return;
            }

            RequestBuilder<Bitmap> requestBuilder = Glide.with(hostContext)
                    .asBitmap();

            requestBuilder.load(member.getImageUrl());
            requestBuilder.apply(RequestOptions.circleCropTransform()
                            .error(R.drawable.ic_default_watch)
                            .placeholder(R.drawable.ic_default_watch)
            );

            requestBuilder.listener(new WearableImageLoadListener(this, member, markerType, zoom, center));
            requestBuilder.submit(400, 400);
        }
    }

    /**
     * An empty list draws nothing; any non-empty list, even a single point, goes to showTrack.
     */
    private void updateRoute(List<GeoPoint> points) {
        if (points.size() == 0) return;
        mapFragment.showTrack(points);
    }

    /**
     * Returns early when not tracking or when the member has no location. The title is the display
     * name, or the coordinates when locationEventEnabled is set; latitude 12.5 and longitude 77.25
     * give "12.5, 77.25". The old outline is cleared first, and a clearing failure is only
     * printed, so the new marker is still added.
     */
    final void addMarker(TrackerEventData eventData, String markerType, boolean zoomMarker, boolean center, Bitmap markerBitmap) {

        if (!isTracking || eventData != null && eventData.getLocation() == null) {
            TrackerLog.info(TAG, "createMarker : Either map is null, or latlng provided is null");
            return;
        }

        Bitmap drawableBitMap = eventData.getImage();
        String memberId = eventData.getId();
        String displayName = eventData.getName();
        double latitude = eventData.getLocation().getLatitude();
        double longitude = eventData.getLocation().getLongitude();
        float accuracy = eventData.getLocation().getAccuracy();

        StringBuilder sb = new StringBuilder();
        sb.append(latitude);
        sb.append(", ");
        sb.append(longitude);

        String title = displayName;
        if (EventHistoryManager.locationEventEnabled) {
            title = sb.toString();
        }
        //clearOutline
        try {
            mapFragment.clearOutline(markerType, memberId);
        } catch (AbstractMapFragment.ClearOutlineFailedException e) {
            e.printStackTrace();
        }

        // Watch markers combine the loaded pin bitmap with the member's own image; the
        // supervisor's pin is used as it is.
        Bitmap bitmap = null;
        if (!"supervisor".equals(eventData.getType())) {
            Drawable markerImage = ImageUtils.createMarkerDrawable(markerBitmap, drawableBitMap, resources);
            bitmap = CommonUtils.drawableToBitmap(markerImage);
        } else {
            bitmap = markerBitmap;
        }

        mapFragment.addMarker(memberId, latitude, longitude, bitmap, displayName, markerType, title);


        // An accuracy of 0 draws no circle, and parent-type markers never get one; a watch with
        // accuracy 30 gets a circle built from that value.
        if (accuracy != 0 && !markerType.equalsIgnoreCase(resources.getString(R.string.marker_type_parent))) {
            mapFragment.addCircle(memberId, latitude, longitude, accuracy, markerType);
        }

        if (zoomMarker) {
            // Instantly zoom in to the highlighted markers
            mapFragment.drawCircle(latitude, longitude, 17);
        }

        if (center) {
            // Move location to center
            moveCamera(latitude, longitude);
        }

    }

    /**
     * Issues the same drawCircle call with argument 17 that the zoom branch in addMarker uses.
     */
    private void moveCamera(double latitude, double longitude) {
        mapFragment.drawCircle(latitude, longitude, 17);
    }

    public void updateMarkerTitle(String memberId, String markerType) {
        if (!isTracking) return;
        try {
            mapFragment.clearOutline(markerType, memberId);
        } catch (AbstractMapFragment.ClearOutlineFailedException e) {
            e.printStackTrace();
        }
    }

    /**
     * In mode 1 the camera flags are ignored, and the supervisor and every member are drawn
     * without moving. A track is built from the supervisor's position first, then each located
     * member in map iteration order; a located supervisor plus two of three watches located gives
     * three points. The capacity is size + 1 to fit the supervisor. In mode 2 the selected
     * member's current entry is looked up by id and drawn with the given flags.
     */
    private void refreshMarkers(boolean moveToMakers, boolean center) {
        if (!isTracking) {
            return;
        }

        if (mode == 1) {
            loadMarkerImage(wearableRegistry.lastSupervisor, resources.getString(R.string.marker_type_parent), false, false);

            TrackerEventData[] devices = wearableRegistry.membersByKey.values().toArray(new TrackerEventData[wearableRegistry.membersByKey.size()]);
            List<GeoPoint> points = new ArrayList<>(wearableRegistry.membersByKey.size() + 1);
            if (wearableRegistry.lastSupervisor.getLocation() != null) {
                points.add(new GeoPoint(
                        wearableRegistry.lastSupervisor.getLocation().getLatitude(),
                        wearableRegistry.lastSupervisor.getLocation().getLongitude()
                ));
            }

            for (int i = 0; i < devices.length; i++) {
                loadMarkerImage(devices[i], resources.getString(R.string.marker_type_kid), false, false);

                if (devices[i].getLocation() != null) {
                    points.add(new GeoPoint(
                            devices[i].getLocation().getLatitude(),
                            devices[i].getLocation().getLongitude()
                    ));
                }
            }
            updateRoute(points);

        } else if (mode == 2) {
            // A missing entry yields null, which loadMarkerImage ignores.
            TrackerEventData member = wearableRegistry.membersByKey.get(wearableRegistry.selectedMember.getId());
            loadMarkerImage(member, resources.getString(R.string.marker_type_kid), moveToMakers, center);
        }

    }

    public void setAutoCenter(boolean itemChecked) {
        autoCenter = itemChecked;
    }


    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        if (getContext() == null)
            return;

        final Status status = locationSettingsResult.getStatus();
        int statusCode = status.getStatusCode();
        switch (statusCode) {
            case LocationSettingsStatusCodes.SUCCESS:
                TrackerLog.info(TAG, "All location settings are satisfied.");
                requestLocationIfPermitted();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                TrackerLog.info(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");
                try {
                    status.startResolutionForResult(getActivity(), 1);
                } catch (IntentSender.SendIntentException e) {
                    TrackerLog.info(TAG, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                TrackerLog.info(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                break;
        }
    }


    /**
     * Returns true only when every listed permission is already granted. Otherwise it requests
     * just the missing ones under requestId and returns false; with coarse granted but fine
     * missing, only fine is requested. The answer arrives in onRequestPermissionsResult.
     */
    private boolean hasPermissionsOrRequest(String[] permissions, int requestId) {
        List<String> permissionsToRequest = new ArrayList<>();
        boolean granted = true;
        for (String permission : permissions) {
            boolean hasPermission = ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                granted = false;
                permissionsToRequest.add(permission);
            }
        }

        if (granted) {
            return true;
        }

        String[] permissionsToRequestArray = new String[permissionsToRequest.size()];
        permissionsToRequest.toArray(permissionsToRequestArray);
        requestPermissions(permissionsToRequestArray, requestId);
        return false;
    }


    /**
     * Clears the map only once onReady has run.
     */
    public void refreshMapIfTracking() {
        if (!isTracking) return;
        mapFragment.clearMap();
    }

    /**
     * Tracking is switched off before a new map, chosen again from the preference, replaces the
     * old one. No marker is drawn until the new map's onReady turns tracking back on.
     */
    public void switchToMapView() {
        isTracking = false;
        setupMapFragment();
    }

}

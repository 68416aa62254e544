/*
 * Implements the abstract map fragment on a Google Maps SupportMapFragment taken from the inflated
 * layout. The map arrives asynchronously in onMapReady. Until then, and again after onDestroyView,
 * googleMap is null and the guarded drawing, camera and listener calls do nothing. Drawn shapes
 * are kept in overlays under title keys so clearOutline and showMarkerInfo can find them. autoZoom
 * decides in onMapReady whether the marker filter listener is installed.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import app.core.wearable.device.model.GeoPoint;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sprint.watchmego.R;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Map fragment based on Google Maps
 */
public class GoogleMapFragment extends AbstractMapFragment implements OnMapReadyCallback {
    /**
     * Read only in onMapReady. When it is false there, GoogleMarkerFilterListener handles marker
     * clicks, and later changes have no effect on a ready map.
     */
    boolean autoZoom = true;
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    /**
     * Keyed by strings from getGeofenceCircleTitle or getGeofenceMarkerTitle. A repeated key
     * replaces only the stored reference and leaves the earlier shape drawn.
     */
    protected LinkedHashMap<String, Object> overlays = new LinkedHashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_google_map, container, false);
        // The map fragment is found through the child fragment manager and gets onCreate with the
        // saved state. rootView becomes that fragment's view.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.onCreate(savedInstanceState);
        rootView = mapFragment.getView();
        // The map and the layout listener are requested only while no map is held. onMapReady then
        // stores the result.
        if (googleMap == null) {
            mapFragment.getMapAsync(this);
            addLayoutListener();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // The next onCreateView has a new map fragment, whose map is requested again.
        googleMap = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Overlays outlive the view and are emptied only when the fragment is destroyed.
        overlays.clear();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only records the flag for onMapReady. The zoom controls themselves are always enabled there.
     */
    @Override
    public void setZoomControlsEnabled(boolean value) {
        this.autoZoom = value;
    }

    @Override
    public void clearMap() {
        if (googleMap != null)
            googleMap.clear();
    }

    @Override
    public void setLocationEnabled(boolean value) {
        if (googleMap != null)
            googleMap.getUiSettings().setMyLocationButtonEnabled(value);
    }

    /**
     * The map is stored first, so the ready callback fired afterwards can already use the guarded
     * methods. Then the map type is set to normal, zoom controls are turned on and the compass
     * off, and the info window adapter is installed regardless of what the callback did.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.googleMap.getUiSettings().isZoomControlsEnabled();
        this.googleMap.getUiSettings().isCompassEnabled();
        this.googleMap.getUiSettings().isMyLocationButtonEnabled();
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        this.googleMap.getUiSettings().setCompassEnabled(false);
        if (readyCallback != null)
            readyCallback.onReady();
        this.googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(this));
        // When autoZoom is true the method ends here, leaving marker clicks to setMarkerListener.
        if (autoZoom)
            return;
        this.googleMap.setOnMarkerClickListener(new GoogleMarkerFilterListener(this));
    }

    /**
     * Draws a circle of the given radius around lat/lng with resource colours and stroke width 5.
     * It is stored under the title built from wearableId and name.
     */
    @Override
    public void addCircle(String wearableId, double lat, double lng, float radius, String name) {
        if (googleMap != null && overlays != null) {
            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(new LatLng(lat, lng));
            circleOptions.radius((double) radius);
            circleOptions.strokeColor(ContextCompat.getColor(getContext(), R.color.geofence_stroke_color));
            circleOptions.strokeWidth(5f);
            circleOptions.fillColor(ContextCompat.getColor(getContext(), R.color.geofence_radious_color));

            Circle circle = googleMap.addCircle(circleOptions);
            overlays.put(getGeofenceCircleTitle(wearableId, name, getActivity()), circle);
        }
    }

    /**
     * Adds a fixed marker with name as its snippet, an optional bitmap icon, and iconName as its
     * title unless blank. setTag keeps wearableId on the marker, which is stored under the title
     * built from wearableId and time.
     */
    @Override
    public void addMarker(String wearableId, double lat, double lng, Bitmap icon, String name, String time, String iconName) {
        if (googleMap != null && overlays != null) {
            MarkerOptions option = new MarkerOptions();
            option.draggable(false);
            option.position(new LatLng(lat, lng));
            option.snippet(name);
            if (icon != null) {
                option.icon(BitmapDescriptorFactory.fromBitmap(icon));
            }
            if (!CommonUtils.isBlank(iconName)) {
                option.title(iconName);
            }
            Marker marker = googleMap.addMarker(option);
            marker.setTag(wearableId);
            overlays.put(getGeofenceMarkerTitle(wearableId, time, getActivity()), marker);
        }
    }

    /**
     * The radius argument is used as the zoom level. The camera jumps without animation to centre
     * on lat/lng.
     */
    @Override
    public void drawCircle(double lat, double lng, float radius) {
        if (googleMap != null) {
            CameraUpdate u = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), radius);
            googleMap.moveCamera(u);
        }
    }

    /**
     * Removes any circle and marker found under their title keys and leaves the overlays entries
     * in place. Any exception, including a failed cast, becomes ClearOutlineFailedException
     * carrying its message.
     */
    @Override
    public void clearOutline(String wearableId, String time) throws ClearOutlineFailedException {
        try {
            Circle circle =
                    (Circle) overlays.get(getGeofenceCircleTitle(time, wearableId, getActivity()));
            if (circle != null) {
                circle.remove();
            }
            Marker marker =
                    (Marker) overlays.get(getGeofenceMarkerTitle(time, wearableId, getActivity()));
            if (marker != null) {
                marker.remove();
            }
        } catch (Exception ex) {
            throw new ClearOutlineFailedException(ex.getMessage());
        }
    }

    @Override
    public Point latLngToPoint(double lat, double lng) {
        if (googleMap == null)
            return null;
        return googleMap.getProjection().toScreenLocation(new LatLng(lat, lng));
    }

    /**
     * The listener and GoogleMapClickListener are set only once the map exists. Calls made earlier
     * are dropped.
     */
    @Override
    public void setLocationListener(LocationListener listener) {
        if (googleMap != null) {
            locationListener = listener;
            googleMap.setOnMapClickListener(new GoogleMapClickListener(this));
        }
    }

    /**
     * Registering GoogleMarkerClickListener replaces any marker click listener set in onMapReady,
     * including the filter listener.
     */
    @Override
    public void setMarkerListener(MarkerClickListener listener) {
        if (googleMap != null) {
            markerListener = listener;
            googleMap.setOnMarkerClickListener(new GoogleMarkerClickListener(this));
        }
    }

    @Override
    public void setReadyCallback(ReadyCallback callback) {
        readyCallback = callback;
    }

    /**
     * Fits the camera to the bounding box of all points. No map, or a null or empty list, leaves
     * the camera unchanged.
     */
    @Override
    public void showTrack(List<GeoPoint> points) {
        if (googleMap == null || points == null || points.size() <= 0)
            return;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (GeoPoint point : points) {
            builder.include(new LatLng(point.getLatitude(), point.getLongitude()));
        }

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // On a 1080-pixel-wide screen this is (int)(1080 * 0.4) = 432 pixels on each side,
        // measured against the full display size.
        int padding = (int) (width * 0.4); // offset from edges of the map 40% of screen
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding);
        googleMap.moveCamera(cu);
    }

    /**
     * When multiple is false, an open info window is closed. Otherwise it is opened and, if the
     * marker is outside the visible region, drawCircle recentres the camera on it at the current
     * zoom.
     */
    @Override
    public void showMarkerInfo(boolean multiple, String wearableId, String time, Context context) {
        Marker marker =
                (Marker) overlays.get(getGeofenceMarkerTitle(wearableId, time, context));
        if (marker != null) {
            if (!multiple && marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            } else {
                marker.showInfoWindow();
                LatLng markerPos = marker.getPosition();
                if (!googleMap.getProjection().getVisibleRegion().latLngBounds.contains(markerPos)) {
                    drawCircle(markerPos.latitude, markerPos.longitude, googleMap.getCameraPosition().zoom);
                }
            }
        }
    }
}

/*
 * Implements the abstract map fragment on an AMap 2D MapView. It inflates the map layout, forwards
 * the lifecycle calls the MapView needs, and draws geofence circles and watch markers. Each shape
 * added while the map exists is kept in overlays under a key from the base class title helpers, so
 * clearOutline and showMarkerInfo can find it again. initMap sets aMap during onCreateView and
 * onDestroyView clears it, so listeners and shapes only take effect after onCreateView.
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
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.sprint.watchmego.R;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Map fragment based on AMap 2D map
 */
public class AmapMapFragment extends AbstractMapFragment {
    /**
     * Set once per view by initMap and nulled in onDestroyView. Most methods below test it before
     * touching the map.
     */
    private AMap aMap;
    private MapView mapView;
    /**
     * Keyed by strings from getGeofenceCircleTitle or getGeofenceMarkerTitle. A repeated key
     * replaces only the stored reference, so the earlier shape stays drawn but can no longer be
     * found here.
     */
    protected LinkedHashMap<String, Object> overlays = new LinkedHashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_amap, container, false);
        mapView = (MapView) view.findViewById(R.id.map);
        // The MapView needs its own onCreate with the saved state before initMap calls getMap.
        // rootView is the MapView itself, not the inflated layout.
        mapView.onCreate(savedInstanceState);
        rootView = mapView;
        initMap();
        addLayoutListener();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The MapView is destroyed before aMap is dropped. From here on, every aMap-guarded method
        // does nothing until a new view is created.
        mapView.onDestroy();
        aMap = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Overlays outlive the view and are emptied only when the fragment itself is destroyed.
        overlays.clear();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * Does nothing here, because initMap already turns the zoom controls on.
     */
    @Override
    public void setZoomControlsEnabled(boolean value) {
    }

    @Override
    public void setLocationEnabled(boolean value) {
        if(aMap != null) {
            aMap.getUiSettings().setMyLocationButtonEnabled(value);
        }
    }

    @Override
    public void clearMap() {
        if(aMap != null)
            aMap.clear();
    }

    private void initMap() {
        // Only the first call for a view fetches and configures the map, setting the normal type
        // with zoom controls and the my-location button on.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);
            aMap.getUiSettings().isZoomControlsEnabled();
            aMap.getUiSettings().isCompassEnabled();
            aMap.getUiSettings().setZoomControlsEnabled(true);
            aMap.getUiSettings().setMyLocationButtonEnabled(true);
        }
        // The callback, and with it the info window adapter, is set up only if setReadyCallback
        // ran before onCreateView. The callback then fires with aMap already set.
        if (readyCallback != null) {
            readyCallback.onReady();
            aMap.setInfoWindowAdapter(new AmapInfoWindowAdapter(this));
        }
    }

    /**
     * Draws a circle of the given radius around lat/lng, using colours from resources and stroke
     * width 5. It is stored under the title built from wearableId and name.
     */
    @Override
    public void addCircle(String wearableId, double lat, double lng, float radius, String name) {
        if (aMap != null && overlays != null) {
            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(new LatLng(lat, lng));
            circleOptions.radius((double) radius);
            circleOptions.strokeColor(ContextCompat.getColor(getContext(), R.color.geofence_stroke_color));
            circleOptions.strokeWidth(5f);
            circleOptions.fillColor(ContextCompat.getColor(getContext(), R.color.geofence_radious_color));

            Circle circle = aMap.addCircle(circleOptions);
            overlays.put(getGeofenceCircleTitle(wearableId, name, getActivity()), circle);
        }
    }

    /**
     * Adds a fixed marker with name as its snippet, the bitmap as its icon when given, and
     * iconName as its title unless blank. setObject keeps wearableId on the marker, which is
     * stored under the title built from wearableId and time.
     */
    @Override
    public void addMarker(String wearableId, double lat, double lng, Bitmap icon, String name, String time, String iconName) {
        if (aMap != null && overlays != null) {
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
            Marker marker = aMap.addMarker(option);
            marker.setObject(wearableId);
            overlays.put(getGeofenceMarkerTitle(wearableId, time, getActivity()), marker);
        }
    }

    /**
     * The radius argument is used as the zoom level. The camera jumps without animation to centre
     * on lat/lng.
     */
    @Override
    public void drawCircle(double lat, double lng, float radius) {
        if (aMap != null) {
            CameraUpdate u = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), radius);
            aMap.moveCamera(u);
        }
    }

    /**
     * Removes from the map whatever circle and marker are found under their title keys, and leaves
     * the overlays entries in place. Any exception, including a failed cast, is rethrown as
     * ClearOutlineFailedException carrying only its message.
     */
    @Override
    public void clearOutline(String wearableId, String time) throws ClearOutlineFailedException {
        try {
            Circle circle = (Circle) overlays.get(getGeofenceCircleTitle(time, wearableId, getActivity()));
            if (circle != null) {
                circle.remove();
            }
            Marker marker = (Marker) overlays.get(getGeofenceMarkerTitle(time, wearableId, getActivity()));
            if (marker != null) {
                marker.remove();
            }
        } catch (Exception ex) {
            throw new ClearOutlineFailedException(ex.getMessage());
        }
    }

    @Override
    public Point latLngToPoint(double lat, double lng) {
        if (aMap == null)
            return null;
        return aMap.getProjection().toScreenLocation(new LatLng(lat, lng));
    }

    /**
     * The listener is stored and AmapMapClickListener is registered only when the map exists.
     * Calls made earlier are dropped entirely.
     */
    @Override
    public void setLocationListener(LocationListener listener) {
        if (aMap != null) {
            locationListener = listener;
            aMap.setOnMapClickListener(new AmapMapClickListener(this));
        }
    }

    @Override
    public void setMarkerListener(MarkerClickListener listener) {
        if (aMap != null) {
            markerListener = listener;
            aMap.setOnMarkerClickListener(new AmapMarkerClickListener(this));
        }
    }

    @Override
    public void setReadyCallback(ReadyCallback callback) {
        readyCallback = callback;
    }

    /**
     * Fits the camera to the bounding box of all points. A missing map, or a null or empty list,
     * leaves the camera unchanged.
     */
    @Override
    public void showTrack(List<GeoPoint> points) {
        if (aMap == null || points == null || points.size() <= 0)
            return;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (GeoPoint point : points) {
            builder.include(new LatLng(point.getLatitude(), point.getLongitude()));
        }

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // On a 1080-pixel-wide screen this gives (int)(1080 * 0.12) = 129 pixels. The bounds are
        // fitted to the whole display size, not to the map view.
        int padding = (int) (width * 0.12); // offset from edges of the map 12% of screen
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding);
        aMap.moveCamera(cu);
    }

    /**
     * When multiple is false, a marker whose info window is open has it closed. Otherwise the
     * window is opened and, if the marker lies outside the visible region, the camera recentres on
     * it at the current zoom.
     */
    @Override
    public void showMarkerInfo(boolean multiple, String wearableId, String time, Context context) {
        Marker marker = (Marker) overlays.get(getGeofenceMarkerTitle(wearableId, time, context));
        if (marker != null) {
            if (!multiple && marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            } else {
                marker.showInfoWindow();
                LatLng markerPos = marker.getPosition();
                if (!aMap.getProjection().getVisibleRegion().latLngBounds.contains(markerPos)) {
                    drawCircle(markerPos.latitude, markerPos.longitude, aMap.getCameraPosition().zoom);
                }
            }
        }
    }
}

/*
 * Base class for the app's map fragments. It declares the abstract drawing and projection
 * operations that each map implementation must provide: markers, circles, tracks and
 * lat/lng-to-screen conversion. It also defines the callback interfaces and the protected listener
 * fields that subclasses fire. Shared helpers build the titles for geofence markers and circles,
 * and addLayoutListener attaches a FragmentLayoutListener to rootView, but only when both a zoom
 * listener and a root view have been set.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.sprint.watchmego.R;

import app.core.wearable.device.model.GeoPoint;

import java.util.List;

public abstract class AbstractMapFragment extends Fragment {

    /**
     * Builds the title as id-name-suffix; for zone 7 named Home, that is "7-Home-" followed by the
     * geofence_marker string. Returns null when no context is available.
     */
    protected String getGeofenceMarkerTitle(String displayName, String safeZoneId, Context context) {

        if(context == null) return null;

        return safeZoneId + "-" + displayName + "-" + context.getResources().getString(R.string.geofence_marker);
    }

    /**
     * Uses the same id-name-suffix format but with the geofence_circle string, so a zone's marker
     * and circle titles differ only in their last part.
     */
    protected String getGeofenceCircleTitle(String displayName, String safeZoneId, Context context) {

        if(context == null) return null;
        return safeZoneId + "-" + displayName + "-" + context.getResources().getString(R.string.geofence_circle);
    }

    public interface ReadyCallback {
        public void onReady();
    }

    public interface MarkerClickListener {
        public void onMarkerClick(String markerId);
    }

    public interface LocationListener {
        public void onLocationChanged(double lat, double lng);
    }

    public interface ZoomChangeListener {
        public void onZoomChanged(int zoom);
    }

    /**
     * Thrown by clearOutline implementations, which must declare it.
     */
    public class ClearOutlineFailedException extends Exception {
        public ClearOutlineFailedException(String message) { super(message); }
    }

    /**
     * Must be assigned by the subclass before addLayoutListener is called, or no layout listener
     * is registered.
     */
    protected View rootView;
    protected ReadyCallback readyCallback;
    protected MarkerClickListener markerListener;
    protected LocationListener locationListener;
    protected ZoomChangeListener zoomListener;

    /**
     * Set this before calling addLayoutListener, since that method does nothing while zoomListener
     * is null.
     */
    public void setZoomListener (ZoomChangeListener listener ) { zoomListener = listener ; }


    public abstract void clearMap();
    public abstract void showTrack(List<GeoPoint> points);
    public abstract void showMarkerInfo(boolean isSafeZone, String markerId, String nickname, Context context);
    public abstract void setZoomControlsEnabled(boolean enable);
    public abstract void setLocationEnabled(boolean enable);
    public abstract void setReadyCallback(ReadyCallback readyCallback);
    public abstract void addMarker(String id, double lat, double lng, Bitmap icon, String nickname, String address, String markerTitle);
    public abstract void setMarkerListener(MarkerClickListener listener);
    public abstract void setLocationListener(LocationListener listener);
    public abstract void addCircle(String idCircle, double lat, double lng, float radius, String nickname ) ;
    public abstract void drawCircle( double lat, double lng,float radius);
    public abstract Point latLngToPoint( double lat, double lng);
    public abstract void clearOutline( final String id , final String title) throws ClearOutlineFailedException;



    /**
     * This lifecycle override, like the two below it, only delegates to Fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    protected void addLayoutListener() {

        if (zoomListener != null) {

            final View view = rootView;

            // The isAlive check matters because adding a listener to a dead ViewTreeObserver
            // throws IllegalStateException.
            if (view != null && view.getViewTreeObserver().isAlive()) {
                view.getViewTreeObserver().addOnGlobalLayoutListener(new FragmentLayoutListener(this, view));
            }
        }
    }

}

/*
 * Signs in through the TimelineFragmentTest helpers, reports a location event and an SOS event,
 * opens the timeline, and taps rows to open LocationDialogFragment under the tag map_dialog.
 * OneStreetGeocoder replaces the phone's reverse lookup, so every address resolves to one known
 * street. The test checks the dialog's name, time, address and alert line, the map camera centre,
 * and the geo intent fired by the View button.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.testing.Backend;
import com.welrerio.bwcompanion.tracker.testing.FreshProcess;
import com.welrerio.bwcompanion.tracker.testing.WatchAccount;
import com.welrerio.bwcompanion.tracker.ui.TrackerViewActivity;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Installs OneStreetGeocoder for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationDialogFragmentTest.OneStreetGeocoder.class)
public class LocationDialogFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WatchAccount account;

    @Before
    public void signIn() throws Exception {
        FreshProcess.start(app);
        account = TimelineFragmentTest.signIn(app);
    }

    /** The phone's geocoder for this test: one street for any point. */
    @Implements(Geocoder.class)
    public static class OneStreetGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int maxResults) {
            Address street = new Address(Locale.US);
            street.setAddressLine(0, "1 Main St, Springfield");
            return Collections.singletonList(street);
        }
    }

    /** Taps the timeline row at that position and returns the dialog it opened. */
    private static LocationDialogFragment tap(TrackerViewActivity home, RecyclerView list, int position) {
        TimelineFragmentTest.rows(list);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // position must be on screen.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The dialog is added asynchronously, so the test polls until its tag is found.
        Backend.await("map dialog", () -> home.getSupportFragmentManager().findFragmentByTag("map_dialog") != null);
        LocationDialogFragment dialog = (LocationDialogFragment) home.getSupportFragmentManager().findFragmentByTag("map_dialog");
        // The fragment's view is created after the fragment is added, so it is polled for
        // separately.
        Backend.await("dialog view", () -> dialog.getView() != null);
        return dialog;
    }

    private static String text(LocationDialogFragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void anEventOpensOnItsMapWithItsTimeAndAddress() throws Exception {
        long now = System.currentTimeMillis();
        // Two events: a location 20 seconds ago and an SOS 10 seconds ago.
        TimelineFragmentTest.report(account.watchId, TimelineFragmentTest.event("location", now - 20000, 40.3, -74.3),
                TimelineFragmentTest.event("sos", now - 10000, 40.4, -74.4));
        TrackerViewActivity home = TimelineFragmentTest.openTimeline(app);
        RecyclerView list = home.findViewById(R.id.tlListView);
        Backend.await("events", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        // The newer SOS is at position 0, so the location event is at position 1.
        LocationDialogFragment dialog = tap(home, list, 1);
        assertEquals("Kid", text(dialog, R.id.name));
        assertEquals(CommonUtils.formatTime(app, now - 20000), text(dialog, R.id.time));
        // A location keeps the address resolved when it came in; it needs no alert line.
        assertEquals("1 Main St, Springfield", text(dialog, R.id.address));
        // A location event hides the alert line.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.latlng).getVisibility());
        // The camera target must equal the event's point to within 1e-4.
        LatLng centre = ((MapView) dialog.mapFragment.getView().findViewById(R.id.map)).getMap().getCameraPosition().target;
        assertEquals(40.3, centre.latitude, 1e-4);
        assertEquals(-74.3, centre.longitude, 1e-4);

        // "View" hands the point to the maps app (installed on this phone).
        ComponentName mapsApp = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        // Registers an activity that handles geo VIEW intents; without it, no maps app would be
        // available to receive the intent.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mapsApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mapsApp, geo);
        // Clearing the queue means the next started activity is the one launched by the tap.
        shadowOf(app).clearNextStartedActivities();
        dialog.getView().findViewById(R.id.action_view).performClick();
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The geo URI carries the point twice, once as coordinates and once as the query, with the
        // name as its label.
        assertEquals("geo:40.3,-74.3?q=40.3,-74.3(Kid)", maps.getData().toString());

        // An SOS shows its alert line, and its address is looked up when the dialog opens.
        dialog = tap(home, list, 0);
        assertEquals(app.getString(R.string.pb_sos_alert_title), text(dialog, R.id.latlng));
        // A copy that the lambda can capture, because dialog is reassigned.
        LocationDialogFragment sos = dialog;
        // Polled because the SOS address is filled in only after the lookup finishes.
        Backend.await("address", () -> "1 Main St, Springfield".equals(text(sos, R.id.address)));
    }
}

/*
 * Tests the settings screen: choosing the map provider, backing out with and without a change, and
 * logging out. tap() finds a preference's row in the framework PreferenceFragment's list and
 * clicks it as the list would. openSettingsFrom starts settings from the tracker's navigation menu
 * and checks it was started for a result with request code 2. The map test hands the result back
 * to the tracker between pause and resume, then checks that the map child fragment was swapped
 * rather than stacked.
 */
package com.welrerio.bwcompanion.tracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.core.wearable.device.state.AppPreferences;

import com.google.android.material.navigation.NavigationView;
import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.testing.Backend;
import com.welrerio.bwcompanion.tracker.testing.WatchAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The application context whose stored map choice and account the tests set and read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Taps the settings entry with that key in the settings list. */
    static void tap(SettingsActivity settings, String key) {
        // Settings use the framework android.preference fragment, so it is found through
        // getFragmentManager, not the AndroidX one.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_layout);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are matched by identity against the Preference that findPreference returns for
            // the key. If no row matches, the loop ends and an AssertionError names the missing
            // key.
            if (rows.getItem(i) == fragment.findPreference(key)) {
                // performItemClick with a view built by the adapter fires the list's item-click
                // handling, which is how a preference reacts to a tap.
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no settings entry " + key);
    }

    /** Opens the settings as the tracker view's menu does, for a result. */
    private static SettingsActivity openSettingsFrom(TrackerViewActivity home) {
        NavigationView menu = home.findViewById(R.id.nav_view);
        // The menu item is passed straight to onNavigationItemSelected, as a tap in the drawer
        // would deliver it.
        home.onNavigationItemSelected(menu.getMenu().findItem(R.id.settings));
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The tracker must start settings for a result with request code 2.
        assertEquals(2, started.requestCode);
        return Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
    }

    private static Fragment shownMap(TrackerViewActivity home) {
        // The map the tracker shows is the child fragment of contentFragment in
        // tracker_view_container.
        return home.contentFragment.getChildFragmentManager().findFragmentById(R.id.tracker_view_container);
    }

    @Test
    public void theOtherMapChosenInTheSettingsIsStoredAndTheTrackerViewUsesIt() throws Exception {
        WatchAccount.create(context);
        // The stored choice starts as "google", so the tracker opens on GoogleMapFragment.
        AppPreferences.setDefaultMapView(context, "google");
        ActivityController<TrackerViewActivity> homeController = Robolectric.buildActivity(TrackerViewActivity.class,
                new Intent(context, TrackerViewActivity.class)).setup();
        TrackerViewActivity home = homeController.get();
        assertTrue(shownMap(home) instanceof GoogleMapFragment);

        SettingsActivity settings = openSettingsFrom(home);
        tap(settings, "pref_key_select_map");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = choice.getListView();
        // The first option is the select_gmap text. Picking index 1 below must store "amap".
        assertEquals(settings.getString(R.string.select_gmap), options.getAdapter().getItem(0).toString());
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        assertEquals("amap", AppPreferences.getDefaultMapView(context));
        // Choosing an option also closes the dialog.
        assertTrue(!choice.isShowing());

        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // Backing out after a change must report RESULT_OK to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The result is delivered while the tracker is paused and before it resumes, the same
        // order the platform uses when settings closes.
        homeController.pause();
        shadowOf(home).receiveResult(new Intent(context, SettingsActivity.class), Activity.RESULT_OK, null);
        homeController.resume();
        // Idling the main looper runs any posted work, such as the fragment change, before the map
        // is inspected.
        ShadowLooper.idleMainLooper();
        assertTrue(shownMap(home) instanceof AmapMapFragment);
        // The Google map was replaced, not left under the new one.
        assertEquals(1, home.contentFragment.getChildFragmentManager().getFragments().size());
    }

    @Test
    public void backWithoutAChangeReportsNothingChanged() throws Exception {
        WatchAccount.create(context);
        // The stored choice already matches the option picked below, so the pick changes nothing.
        AppPreferences.setDefaultMapView(context, "amap");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(context, SettingsActivity.class)).setup().get();
        tap(settings, "pref_key_select_map");
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        settings.onBackPressed();
        // Backing out without an actual change reports RESULT_CANCELED, and the stored choice
        // stays "amap".
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        assertEquals("amap", AppPreferences.getDefaultMapView(context));
    }

    @Test
    public void loggingOutFromTheSettingsClearsTheAccountAndReturnsToTheLoginScreen() throws Exception {
        WatchAccount.create(context);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(context, SettingsActivity.class)).setup().get();
        tap(settings, "pref_key_user_logout");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation must carry the logout alert message before its positive button is
        // pressed.
        assertEquals(settings.getString(R.string.user_logout_alert_message),
                ((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Logout runs in the background. peekNextStartedActivity waits without consuming the
        // intent, which getNextStartedActivity then takes.
        Backend.await("logged out", () -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent splash = shadowOf(settings).getNextStartedActivity();
        assertEquals(SuccessSplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("LAUNCH_FROM_LOGOUT", splash.getAction());
        assertEquals(AppPreferences.AppState.STATE_INIT.ordinal(), AppPreferences.getAppStatus(context));
        // Logout resets the state to STATE_INIT and clears the supervisor id to an empty string.
        assertEquals("", UgsDBHelper.getSupervisorId(context));

        SuccessSplashActivity shown = Robolectric.buildActivity(SuccessSplashActivity.class, splash).setup().get();
        // Advancing the looper by three seconds lets the splash's delayed start of MainActivity
        // run.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(3));
        Intent main = shadowOf(shown).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // With the state reset, the launcher now sends the user to the login screen.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(EmailLoginActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}

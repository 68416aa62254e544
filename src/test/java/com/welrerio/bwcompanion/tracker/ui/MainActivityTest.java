/*
 * Checks the routing of the launcher activity. For each stored app state and first-login flag,
 * MainActivity finishes and starts one screen. All steps run in a single test and share the stored
 * preferences, so each assertion depends on the values set above it; first-login stays false from
 * the second step on.
 */
package com.welrerio.bwcompanion.tracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import app.core.wearable.device.state.AppPreferences;
import app.core.wearable.device.state.AppPreferences.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application context whose stored preferences drive the launcher's choice.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The screen the launcher opens for the stored state; the launcher itself closes. */
    private Intent launch() {
        // The package manager's launch intent is the one the home screen would send. Each call
        // builds a fresh MainActivity, which reads the state as it stands at that moment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        // The launcher only routes and must finish itself once it has started the next screen.
        assertTrue(main.isFinishing());
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void launcherOpensTheScreenTheStoredStateCallsFor() {
        // With login completed and first-login left as stored, the launcher sends the user to
        // watch setup.
        AppPreferences.setAppStatus(context, AppState.STATE_LOGIN_COMPLETED.ordinal());
        assertEquals(WatchSetupActivity.class.getName(), launch().getComponent().getClassName());

        // The same login-completed state with first-login false leads to the tracker view instead.
        AppPreferences.setFirstLogin(context, false);
        assertEquals(TrackerViewActivity.class.getName(), launch().getComponent().getClassName());

        AppPreferences.setAppStatus(context, AppState.STATE_ADD_WATCH_SUCCESS.ordinal());
        assertEquals(TrackerViewActivity.class.getName(), launch().getComponent().getClassName());

        AppPreferences.setAppStatus(context, AppState.STATE_SYNC.ordinal());
        Intent sync = launch();
        assertEquals(SyncActivity.class.getName(), sync.getComponent().getClassName());
        // Masking the flags with FLAG_ACTIVITY_NEW_TASK and comparing to the flag checks that this
        // bit is set, whatever other flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, sync.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // Only a reset to the first state leaves sync; that is the login screen again.
        AppPreferences.setAppStatus(context, AppState.STATE_INIT.ordinal());
        assertEquals(EmailLoginActivity.class.getName(), launch().getComponent().getClassName());
    }
}

/*
 * Tests the path after a database upgrade. UgsDBProvider.setUpgradePending(true) followed by
 * app.onCreate() sets the state to STATE_SYNC, and the launcher then starts SyncActivity with
 * FLAG_ACTIVITY_NEW_TASK. The sync pulls server data, starts the tracker view, finishes, and puts
 * back the state held before the upgrade. The tests cover a server-side change being pulled in, a
 * second pending upgrade on top of an unfinished sync, and the sync screen being recreated while
 * its task is held.
 */
package com.welrerio.bwcompanion.tracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;

import app.connection.ServiceUrls;
import app.connection.WebServiceJson;
import app.core.wearable.device.state.AppPreferences;
import app.core.wearable.device.state.AppPreferences.AppState;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.db.UgsDBProvider;
import com.welrerio.bwcompanion.tracker.testing.Backend;
import com.welrerio.bwcompanion.tracker.testing.WatchAccount;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {
    /**
     * The application whose onCreate is called again to act as a new start of the app.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The launcher, as the home screen starts it; returns the screen it goes on to. */
    private Intent launch() {
        // Each call builds a fresh launcher from the home screen's intent and returns the intent
        // it started.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void afterADatabaseUpgradeTheLauncherSyncsFromTheServerAndGoesOnToTheTrackerView() throws Exception {
        // Creating the account leaves the state at STATE_ADD_WATCH_SUCCESS, which is the state the
        // sync must restore later.
        WatchAccount account = WatchAccount.create(app);
        assertEquals(AppState.STATE_ADD_WATCH_SUCCESS.ordinal(), AppPreferences.getAppStatus(app));
        // Meanwhile the watch was renamed on the server (from another phone of the family).
        WebServiceJson.putUserInfo(app, ServiceUrls.buildUserDetailsUrl(app, account.watchId),
                new JSONObject().put("name", "Kiddo").put("phone", "5550002222"));
        // The local copy still has the old name, so only the sync can bring in "Kiddo".
        assertEquals("Kid", UgsDBHelper.getMember(app, account.watchId).getName());

        // The next start of the app finds its database upgraded.
        UgsDBProvider.setUpgradePending(true);
        // Calling onCreate again stands for the next start of the app and, with an upgrade
        // pending, switches the state to sync.
        app.onCreate();
        assertEquals(AppState.STATE_SYNC.ordinal(), AppPreferences.getAppStatus(app));

        Intent next = launch();
        assertEquals(SyncActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, next).setup().get();
        // The sync runs in the background; SyncActivity finishing marks that it is done.
        Backend.await("synced", sync::isFinishing);
        assertEquals(TrackerViewActivity.class.getName(),
                shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
        // The server-side rename has reached the local database.
        assertEquals("Kiddo", UgsDBHelper.getMember(app, account.watchId).getName());

        // The state before the upgrade is back, so later starts go straight to the tracker view.
        assertEquals(AppState.STATE_ADD_WATCH_SUCCESS.ordinal(), AppPreferences.getAppStatus(app));
        assertEquals(TrackerViewActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void aSyncLeftUnfinishedByAnEarlierRunEndsOnceItIsDone() throws Exception {
        WatchAccount.create(app);
        // The user had seen the tracker view before.
        AppPreferences.setFirstLogin(app, false);
        UgsDBProvider.setUpgradePending(true);
        app.onCreate();
        // The app was stopped before its sync ran, and the next start finds another upgrade.
        UgsDBProvider.setUpgradePending(true);
        // This second onCreate runs while the state is already sync. The final launch must still
        // reach the tracker view, so sync must not become the state the finished sync returns to.
        app.onCreate();

        // The sync screen is built from whatever the launcher starts in this state.
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, launch()).setup().get();
        Backend.await("synced", sync::isFinishing);
        assertEquals(TrackerViewActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void aSyncScreenRecreatedWhileSyncingStillGoesOnToTheTrackerView() throws Exception {
        WatchAccount.create(app);
        UgsDBProvider.setUpgradePending(true);
        app.onCreate();

        Intent next = launch();

        // The sync's task is held until the screen has been recreated.
        List<Runnable> held = new ArrayList<>();
        // The paused AsyncTask shadow hands each task's runnable to held instead of running it, so
        // the sync cannot finish before the recreate.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<SyncActivity> screen = Robolectric.buildActivity(SyncActivity.class, next).setup();
        // recreate destroys the screen and builds a new instance while the sync task is still
        // pending.
        screen.recreate();
        // The real executor is restored first, so tasks started from now on run normally; the held
        // runnables are then run on it.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        // After recreate, get() returns the new instance; that instance must finish and start the
        // tracker view.
        SyncActivity sync = screen.get();
        Backend.await("synced", sync::isFinishing);
        assertEquals(TrackerViewActivity.class.getName(),
                shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
    }
}

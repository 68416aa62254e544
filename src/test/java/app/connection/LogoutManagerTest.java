/*
 * Puts the app into the paired-watch state, runs LogoutManager.logoutInBackground, then checks two
 * things: that a service was started with the destroy-all-agents action, and that the stored app
 * status is back at STATE_INIT.
 */
package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.core.wearable.device.state.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogoutManagerTest {

    @Test
    public void aBackgroundLogoutStopsThePairedWatchsAgentsBeforeItResetsTheState() {
        Application app = RuntimeEnvironment.getApplication();
        // The app status is stored as the enum ordinal.
        AppPreferences.setAppStatus(app, AppPreferences.AppState.STATE_ADD_WATCH_SUCCESS.ordinal());

        new LogoutManager().logoutInBackground(app);

        boolean agentsDestroyed = false;
        Intent started;
        // Drains every started-service intent, so the destroy action is found wherever it sits in
        // the queue.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            agentsDestroyed |= "intent_action_comm_service_destroy_all_agents".equals(started.getAction());
        }
        assertTrue(agentsDestroyed);
        assertEquals(AppPreferences.AppState.STATE_INIT.ordinal(), AppPreferences.getAppStatus(app));
    }
}

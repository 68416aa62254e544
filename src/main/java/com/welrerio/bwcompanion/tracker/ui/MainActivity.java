/*
 * Routes the app launch to a single screen chosen from the stored app state, then finishes itself
 * so it does not stay in the back stack.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * It is the entry point for all the application screens based on the current app state.
 */
public class MainActivity extends androidx.appcompat.app.AppCompatActivity implements
        androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {

    private app.core.wearable.device.state.AppPreferences.AppState appState;
    private Context context;
    private Intent launchIntent;

    /**
     * This method will launch the next screen based on the application state.
     */
    private void launchNextScreen()
    {
        // The stored status is an index into AppState.values(), so it depends on the enum's
        // declaration order.
        appState = app.core.wearable.device.state.AppPreferences.AppState.values()[app.core.wearable.device.state.AppPreferences.getAppStatus(context)];
        switch (appState)
        {
            case STATE_INIT:
                launchIntent = new Intent(context, EmailLoginActivity.class);
                break;

            case STATE_LOGIN_COMPLETED:
                // After login, the first login goes to watch setup and any later login goes
                // straight to the tracker view.
                if (app.core.wearable.device.state.AppPreferences.isFirstLogin(context))
                {
                    launchIntent = new Intent(context, WatchSetupActivity.class);
                }
                else
                {
                    launchIntent = new Intent(context, TrackerViewActivity.class);
                }

                break;

            case STATE_ADD_WATCH_SUCCESS:
                launchIntent = new Intent(context, TrackerViewActivity.class);
                break;

            case STATE_SYNC:
                Intent intent = new Intent(context, SyncActivity.class);
                // Only the sync screen is started with FLAG_ACTIVITY_NEW_TASK.
                launchIntent = intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;

            // Any state not listed above falls back to the email login screen.
            default:
                launchIntent = new Intent(context, EmailLoginActivity.class);
                break;
        }

        startActivity(launchIntent);
        // Finishing right after starting the next screen means Back never returns to this routing
        // activity.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        launchNextScreen();
    }
}

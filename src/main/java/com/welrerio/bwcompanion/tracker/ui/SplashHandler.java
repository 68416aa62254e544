/*
 * Runs splash-screen actions on the handler's thread according to the message code, acting on the
 * held SuccessSplashActivity and its fields. Codes 1 and 2 both log in with the stored new
 * password, 3 sends an external login request built from the stored Google token, and 4 moves on
 * to the main screen. Any other code is ignored.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.os.Handler;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> It processes the various message events for the splash screen.</p>
 */
class SplashHandler extends Handler
{
    final SuccessSplashActivity splashActivity;
    SplashHandler(SuccessSplashActivity activity) {
        splashActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {

            case 1:
                splashActivity.loginWithPassword(splashActivity.newPassword);
                break;

            case 2:
                splashActivity.loginWithPassword(splashActivity.newPassword);
                break;

            // The request is sent only when the network is available, with "access_token" and
            // "extapi" set to "gplus"; otherwise nothing happens, and a JSON error is only
            // printed.
            case 3:
                // send google authentication request
                if (splashActivity.isNetworkAvailable()) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("access_token", splashActivity.googleAuthToken);
                        data.put("extapi", "gplus");
                        splashActivity.new ExtApiLoginTask(splashActivity.context).execute(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 4:
                splashActivity.navigateToMain();
                break;
        }
    }

}

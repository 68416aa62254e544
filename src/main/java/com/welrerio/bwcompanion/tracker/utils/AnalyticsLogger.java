/*
 * Sends three kinds of Firebase Analytics events: server API errors, image clicks and exceptions.
 * Each method builds a fresh Bundle with its own keys plus the current user id from
 * AppPreferences, then logs it under a fixed event name. The class keeps no state. Every failure,
 * including a failed preference read, is caught and printed, so logging never throws back to the
 * caller.
 */
package com.welrerio.bwcompanion.tracker.utils;

import android.content.Context;
import android.os.Bundle;

import app.core.wearable.device.state.AppPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {

    public void logServerApiEvent(Context context, String errorCode, String identifier) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("error_code", errorCode);
            bundle.putString("identifier", identifier);
            bundle.putString("user_id", AppPreferences.getCurrentUsrId(context));
            FirebaseAnalytics.getInstance(context).logEvent("server_api", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void logClickEvent(Context context, String clickedImage, String info) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("clicked_image", clickedImage);
            bundle.putString("info", info);
            bundle.putString("user_id", AppPreferences.getCurrentUsrId(context));
            FirebaseAnalytics.getInstance(context).logEvent("click_event", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logExceptionEvent(Context context, String errorCode) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("error_code", errorCode);
            // Unlike the other two events, this one carries only the code and the user id.
            bundle.putString("user_id", AppPreferences.getCurrentUsrId(context));
            FirebaseAnalytics.getInstance(context).logEvent("exception_event", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package com.google.android.libraries.places.api;

import android.content.Context;

/**
 * Stand-in for the Google Places SDK entry point (the served Places 6.x lacks the members the app
 * calls). Nothing needs setting up, and no Google service is contacted.
 */
public final class Places {
    private Places() {
    }

    public static synchronized void initialize(Context context, String key) {
    }
}

/*
 * Supplies a fixed API key string and returns any key unchanged.
 */
package com.welrerio.bwcompanion.tracker.utils;

public class ApiKeys {
    public static String getApiKey() {
        return "YOUR_GOOGLE_API_KEY";
    }

    public static String identity(String key) {
        return key;
    }
}

package com.welrerio.bwcompanion.tracker.ui;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The phone's geocoder for these tests (the platform's needs a geocoding backend this machine
 * doesn't have): it knows the street addresses a test gives it, by coordinates.
 */
@Implements(Geocoder.class)
public class ShadowStreetGeocoder {
    private static final Map<String, String> streets = new HashMap<>();

    static void know(double lat, double lng, String addressLine) {
        streets.put(key(lat, lng), addressLine);
    }

    private static String key(double lat, double lng) {
        return String.format(Locale.ROOT, "%.4f,%.4f", lat, lng);
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int maxResults) {
        List<Address> found = new ArrayList<>();
        String line = streets.get(key(lat, lng));
        if (line != null) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, line);
            found.add(address);
        }
        return found;
    }
}

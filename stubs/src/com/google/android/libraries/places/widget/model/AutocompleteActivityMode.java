package com.google.android.libraries.places.widget.model;

/**
 * Stand-in for the Places SDK autocomplete display mode.
 */
public enum AutocompleteActivityMode {
    OVERLAY
}

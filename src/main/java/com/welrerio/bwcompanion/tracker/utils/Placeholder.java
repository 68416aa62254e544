/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.welrerio.bwcompanion.tracker.utils;

class Placeholder {
}

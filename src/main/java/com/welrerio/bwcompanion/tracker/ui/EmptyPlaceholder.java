/*
 * Empty package-private class with no fields or methods.
 */
package com.welrerio.bwcompanion.tracker.ui;

class EmptyPlaceholder {
}

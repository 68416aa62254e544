/*
 * Empty package-private class with no members or behavior.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

class Placeholder {
}

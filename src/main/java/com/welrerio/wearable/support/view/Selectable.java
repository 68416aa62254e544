/*
 * Marker interface with no members; WatchListItem implements it.
 */
package com.welrerio.wearable.support.view;

public interface Selectable {
}

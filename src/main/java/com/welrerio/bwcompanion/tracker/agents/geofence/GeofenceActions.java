/*
 * Lists the UI action strings that GeofenceMsgHandler registers for with CallbackRegistry; each
 * has a matching case in its onUIAction.
 */
package com.welrerio.bwcompanion.tracker.agents.geofence;

public class GeofenceActions {
	
	public static final String[] ACTIONS = {
		"action_kids_contacts_sync",
		"action_location_request",
		"action_subscribe_topic",
		"action_unsubscribe_topics",
		"action_safezone_crud",
		"com.welrerio.wearable.FORGET_WATCH",
		"action_connect_cloud",
		"action_alert_tracker",
		"action_set_ARN"
	};
}

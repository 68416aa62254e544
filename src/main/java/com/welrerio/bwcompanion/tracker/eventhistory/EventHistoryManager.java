/*
 * Keeps a timeline of member events: it downloads events from the events-search web service a page
 * at a time, turns each JSON item into a HistoryEvent, stores it through the events content
 * provider and hands lists to a RecordListener. Live events arrive as MQTT bundles through
 * MqttEventListener and pass through the same JSON parsing in its short-key mode. Each one is then
 * saved and may raise a notification or an SOS-style alert. Loading runs in EventLoadTask: mode 0
 * reads the local table first and falls back to the server, while modes 1 and 3 page forward from
 * the stored head time or backward from the stored tail time, which requestEvents moves after each
 * fetch. Shared state sits in static fields of one eagerly created instance: the application
 * context, the listener, the feature flags and the per-member safe-zone keys. initialize has to
 * run before MQTT events are handled, because it sets the context and the notification helper.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.db.UgsDBProvider;
import com.welrerio.bwcompanion.tracker.smartmessaging.NotificationHelper;
import com.welrerio.bwcompanion.tracker.ui.EventAlertActivity;
import com.welrerio.bwcompanion.tracker.utils.AddressInfo;
import com.welrerio.bwcompanion.tracker.utils.AddressResolver;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.PermissionUtils;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.welrerio.warecommgr.AppUtils.TopicBuilder;
import com.welrerio.warecommgr.listener.CallbackRegistry;
import com.welrerio.warecommgr.listener.UriActionListener;
import com.sprint.watchmego.R;

import app.connection.MessageJson;
import app.connection.MessageKeys;
import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;
import app.core.wearable.device.state.AppPreferences;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, reached through getInstance; the private constructor keeps callers
 * from making a second one, so all instance fields are shared by every caller.
 */
public class EventHistoryManager {
    /**
     * Tag passed to TrackerLog.info when a server response does not carry code 200.
     */
    private static final String logTag = "j";
    /**
     * When true, location events are written to the events table, get a coordinate and address
     * message, and server requests use the app token. When false, location events are kept only as
     * the last location in AppPreferences, and requests send the user token plus a fixed type
     * list. initialize overwrites this default from a boolean resource.
     */
    public static boolean locationEventEnabled = true;
    /**
     * Decides which path a battery_alert event takes in parseMqttEvent: when true, isAlertType
     * sends it to showAlert; when false, isSilentEventType sends it to a plain notification. It is
     * never both.
     */
    public static boolean batteryAlertEnabled = true;

    private static final String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    private static EventHistoryManager instance = new EventHistoryManager();

    /**
     * Application context captured by the first initialize or setListener call; MQTT callbacks use
     * it because they receive no context of their own.
     */
    private static Context appContext;
    /**
     * Registered with CallbackRegistry at most once: initialize creates it only while the field is
     * null, and unregisterMqttListener clears it so that a later initialize registers a fresh one.
     */
    private static MqttEventListener mqttListener;
    /**
     * Receives events delivered over MQTT; setListener replaces it, while reset and initialize
     * clear it.
     */
    private static RecordListener eventListener;

    private volatile List<HistoryEvent> cachedEvents = null;
    private volatile boolean initialized = false;

    /**
     * Background looper created lazily in EventLoadTask.onPreExecute; doInBackground posts
     * cache-refresh work to it, and reset stops it.
     */
    private HandlerThread refreshThread;
    private Handler refreshHandler;
    /**
     * Most recent load task; startLoadTask reads its status so that only one load runs at a time.
     */
    private EventLoadTask loadTask;
    /**
     * Main-thread handler used to deliver MQTT results to listeners; reset drops every post still
     * queued on it.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the last safe-zone key seen for each member id; parseEventResponse uses it to spread
     * repeated safe-zone events apart in time, and deleteEvents drops a member's entry.
     */
    static ConcurrentHashMap<String, EventKey> eventKeyMap = new ConcurrentHashMap<>();
    /**
     * Stays null until initialize runs, so parseMqttEvent and showAlert depend on initialize
     * having been called first.
     */
    private NotificationHelper notificationHelper;
    /**
     * Member ids whose location reply is still awaited; each requestLocations call replaces the
     * list, and MqttEventListener removes ids as location events arrive.
     */
    ArrayList pendingLocationRequests;
    RecordListener.Callback refreshCallback;

    private EventHistoryManager() {
    }

    public static EventHistoryManager getInstance() {
        return instance;
    }

    /**
     * Tears down loading state: clears the listener, quits the refresh thread, drops queued work
     * and forgets the cache. It leaves the MQTT registration and eventKeyMap untouched, so events
     * keep arriving and being saved after a reset.
     */
    public void reset() {
        eventListener = null;

        if (refreshThread != null) {
            // HandlerThread.quit discards messages still queued, so any refresh posted but not yet
            // run is lost.
            refreshThread.quit();
        }
        refreshThread = null;

        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
        refreshHandler = null;

        // Dropping queued main-thread posts keeps a listener set before the reset from being
        // called afterwards.
        mainHandler.removeCallbacksAndMessages(null);

        initialized = false;
        cachedEvents = null;
    }

    public void unregisterMqttListener() {
        if (mqttListener != null) {
            CallbackRegistry.unregisterUriListener(mqttListener);
            mqttListener = null;
        }
    }

    /**
     * A null target makes the load cover the whole current group in mode 0, where the local table
     * is read first.
     */
    public void loadAllEvents(Context context, RecordListener callback) {
        loadEvents(context, null, callback);
    }

    /**
     * With a targetId, rows are matched on m_id; without one, they are matched on group_id using
     * userId. For example, ("m1", "g1") selects m_id=m1, and (null, "g1") selects group_id=g1.
     */
    private List<HistoryEvent> queryCachedEvents(Context context, String targetId, String userId) {
        String querySelection = ((targetId != null) ? "m_id" : "group_id")
                + "=?";
        String[] queryArgs = {((targetId != null) ? targetId : userId)};
        String querySortOrder = "timestamp DESC";

        List<HistoryEvent> cached;
        Cursor cursor = context.getContentResolver().query(UgsDBProvider.EVENTS_URI, null,
                querySelection, queryArgs, querySortOrder);
        // With no cursor or no rows, the result is an immutable empty list, so callers that remove
        // items must check the size first, as filterEvents does.
        if (cursor != null && cursor.getCount() > 0) {
            cached = new ArrayList<HistoryEvent>(cursor.getCount());
            while (cursor.moveToNext()) {
                cached.add(readEventFromCursor(cursor));
            }
            // The rows already come out newest first through SQL; the comparator sort makes the
            // final order match what requestEvents produces for server results.
            sortByTimestamp(cached);
        } else {
            cached = Collections.emptyList();
        }

        if (cursor != null) {
            cursor.close();
        }
        return cached;
    }

    /**
     * Sets up the singleton: it clears the listener, captures the application context once,
     * registers the MQTT listener once, and loads the two feature flags.
     */
    public void initialize(Context context) {
        eventListener = null;
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }

        if (null == mqttListener) {
            mqttListener = new MqttEventListener();
            // The listener is subscribed only to ACTION_EVENT; onUriAction also requires code 1
            // before it parses anything.
            CallbackRegistry.registerUriListener(mqttListener, new String[]{MqttEventListener.ACTION_EVENT});
        }
        notificationHelper = NotificationHelper.getInstance(appContext);
        // Resource values replace the static defaults of true, so the flags hold their configured
        // values only after this call.
        locationEventEnabled = context.getResources().getBoolean(R.bool.enable_location_event);
        batteryAlertEnabled = context.getResources().getBoolean(R.bool.enable_battery_alert);
    }

    /**
     * Removes a member's stored events and its safe-zone duplicate key, so a later safe-zone event
     * for that member starts a fresh key.
     */
    public void deleteEvents(Context context, String targetId) {
        String[] whereArgs = {targetId};
        eventKeyMap.remove(targetId);
        context.getContentResolver().delete(UgsDBProvider.EVENTS_URI, "m_id=?",
                whereArgs);
        // With location events disabled, the member's latest location lives in AppPreferences
        // instead of the table, so it is cleared as well.
        if (!locationEventEnabled) {
            AppPreferences.clearLastLocation(appContext, targetId);
        }
    }

    /**
     * Replaces the listener that MQTT events are dispatched to; it also sets appContext when
     * initialize has not yet done so.
     */
    public void setListener(Context context, RecordListener listener) {
        eventListener = listener;
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Returns null when PermissionUtils reports the location permissions missing, when there is no
     * LocationManager, or when no provider has a cached fix.
     */
    private Location getLastKnownLocation(Context context) {
        Location location = null;
        if (PermissionUtils.arePermissionsGranted(context, locationPermissions)) {
            LocationManager manager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                // Providers are tried in order: GPS first, then network, then passive. The first
                // non-null fix wins.
                location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (null == location) {
                    location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (null == location) {
                    location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }
            }
        }
        return location;
    }

    /**
     * Mode 0 passes a timestamp of 0; in that mode requestEvents bounds the query with the current
     * time instead, and filterEvents ignores the timestamp.
     */
    public void loadEvents(Context context, String targetId, RecordListener hostObj) {
        long timestamp = 0;
        startLoadTask(context, 0, targetId, timestamp, hostObj);
    }

    /**
     * The starting timestamp depends on the mode: mode 1 uses the stored head time, mode 3 the
     * stored tail time, and any other mode uses 0. For example, a head time of 5001 in mode 1 asks
     * the server for events from 5001 onward.
     */
    public void loadEventsPage(Context context, String targetId, int mode, RecordListener hostObject) {
        startLoadTask(context, mode, targetId,
                (1 == mode) ? AppPreferences.getHeadTime(context)
                        : ((3 == mode) ? AppPreferences.getTailTime(context) : 0), hostObject);
    }

    /**
     * Alerts appear only for members whose stored record has a device id; the intent carries the
     * event under "alert" for EventAlertActivity.
     */
    private void showAlert(Context context, HistoryEvent event) {
        if (UgsDBHelper.getMember(context, event.getMemberId()).getDeviceid() != null) {
            Intent alertPopupIntent = new Intent(context.getApplicationContext(), EventAlertActivity.class);
            alertPopupIntent.putExtra("alert", event);
            // Android requires the new-task flag to start an activity from a non-activity context
            // such as the application context used here.
            alertPopupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationHelper.showSosNotification(context.getApplicationContext(), alertPopupIntent, event);
        }
    }

    /**
     * @param mode         0 : last known all model ; 1: head model ; 3: tail model
     */
    private void startLoadTask(Context context, int mode, String targetId, long timestamp,
                               RecordListener hostObj) {
        // A request that arrives while a task is pending or running is dropped, and its listener
        // is not called; a new task starts only when none exists or the last one has finished.
        if ((null == loadTask) || (loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
            loadTask = new EventLoadTask(context, targetId, timestamp, mode, hostObj);
            loadTask.execute();
        }
    }

    /**
     * Maps every HistoryEvent field to its column in the events table; readEventFromCursor reads
     * the same column names back, so the two must change together.
     */
    public boolean saveEvent(Context context, HistoryEvent event) {
        try {
            boolean saved;
            ContentValues values = new ContentValues();

            values.put("timestamp", event.getTimestamp());
            values.put("m_id", event.getMemberId());
            values.put("m_name", event.getMemberName());
            values.put("timezone", event.getTimezone());

            values.put("category", event.getCategory());
            values.put("event_type", event.getType());
            values.put("message", event.getMessage());
            values.put("duration", event.getDuration());

            values.put("group_id", event.getGroupId());

            values.put("ext_d1", event.getExtD1());
            values.put("ext_d2", event.getExtD2());

            values.put("seen", event.getSeen());

            // The event must carry a non-null location, since all five location columns are read
            // from it.
            values.put("latitude", event.getLocation().getLatitude());
            values.put("longitude", event.getLocation().getLongitude());
            values.put("battery", event.getLocation().getBatteryLevel());
            values.put("signal", event.getLocation().getSignalStrength());
            values.put("charging_state", event.getLocation().getChargingState());
            // ContentUris.parseId throws NumberFormatException when the returned URI's last
            // segment is not a number; that is the only exception handled here, and it makes the
            // method return false.
            ContentUris.parseId(context.getContentResolver().insert(UgsDBProvider.EVENTS_URI, values));
            saved = true;
            return saved;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lists the event types that parseMqttEvent turns into a plain notification. battery_alert
     * joins the list only while battery alerts are disabled.
     */
    private boolean isSilentEventType(String eventType) {
        return "safezone_entry".equals(eventType)
                || "safezone_exit".equals(eventType)
                || "not_wearing".equals(eventType)
                || "wearing".equals(eventType)
                || "battery_status".equals(eventType)
                || (!batteryAlertEnabled && "battery_alert".equals(eventType));
    }

    /**
     * Posts caller-supplied filters and body to the events-search URL and parses the reply with
     * long keys. Unlike requestEvents, it does not sort, save, or move the head and tail times.
     */
    public List<HistoryEvent> fetchEvents(Context context, JSONObject data,
                                          HashMap<String, String> filters) {
        TrackerInfo res = WebServiceJson.postUserData(context, ServiceUrls.buildEventsSearchUrl(context, filters), data);
        List<HistoryEvent> records = parseEventResponse(context, 62, res);
        return records;
    }

    /**
     * Builds a search for one group, posts it, parses the reply, then saves every returned event
     * and moves the paging bounds for the given mode. EventLoadTask passes its group id as
     * triggerId.
     */
    List<HistoryEvent> requestEvents(Context context, String memberId, String triggerId, long timestamp, final int mode) {
        List<HistoryEvent> events;
        try {
            //1. param
            HashMap<String, String> params = new HashMap<String, String>();
            // The authentication parameter follows locationEventEnabled: the app token when it is
            // true, the current user token when it is false.
            if (locationEventEnabled) {
                params.put("app_token", AppPreferences.getAppToken(context));
            } else {
                params.put("ugs_token", AppPreferences.getCurrentUsrToken(context));
            }
            //2. data
            JSONObject triggerJson = new JSONObject();
            triggerJson.put("groupId", triggerId);
            // All three known modes ask for up to 100 events sorted with "-1". Mode 0 ends at the
            // current time, mode 1 starts at the given timestamp and mode 3 ends at it; any other
            // mode sends no bound, sort or limit.
            switch (mode) {
                case 0:
                    triggerJson.put("to", System.currentTimeMillis());
                    params.put("sort", "-1");
                    params.put("limit", "100");
                    break;
                case 1:
                    triggerJson.put("from", timestamp);
                    params.put("sort", "-1");
                    params.put("limit", "100");
                    break;
                case 3:
                    triggerJson.put("to", timestamp);
                    params.put("sort", "-1");
                    params.put("limit", "100");
                    break;
            }
            // With location events disabled, only these six types are requested, so location
            // events never come back from this query.
            if (!locationEventEnabled) {
                triggerJson.put("types", new JSONArray().put("sos")
                        .put("battery_alert")
                        .put("safezone_entry")
                        .put("safezone_exit")
                        .put("not_wearing")
                        .put("wearing"));
            }
            //3. http request
            TrackerInfo res = WebServiceJson.postUserData(context, ServiceUrls.buildEventsSearchUrl(context, params), triggerJson);

            //4. process result
            events = parseEventResponse(context, 62, res);
            // Element 0 becomes the head and the last element the tail, so the comparator's order
            // decides which end is which. For example, with a first timestamp of 5000 and a last
            // of 1000, the head becomes 5001 and the tail 999, which keeps both boundary events
            // out of the next page's range.
            if (events.size() > 0) {
                sortByTimestamp(events);
                for (HistoryEvent event : events) {
                    saveEvent(context, event);
                }
                switch (mode) {
                    case 0:
                        AppPreferences.setHeadTime(context, events.get(0).getTimestamp() + 1);
                        AppPreferences.setTailTime(context,
                                events.get(events.size() - 1).getTimestamp() - 1);
                        break;
                    case 1:
                        AppPreferences.setHeadTime(context, events.get(0).getTimestamp() + 1);
                        break;
                    case 3:
                        AppPreferences.setTailTime(context,
                                events.get(events.size() - 1).getTimestamp() - 1);
                        break;
                }
            }
        } catch (JSONException e) {
            // Reached only when the request JSON cannot be built; the method then returns an
            // immutable empty list.
            e.printStackTrace();
            events = Collections.emptyList();
        }
        return events;
    }

    /**
     * Turns a web-service reply into HistoryEvents for members known to the local database. Source
     * 31 means the reply came from MQTT: it uses short keys and takes the type code from the outer
     * object rather than from each item.
     */
    public List<HistoryEvent> parseEventResponse(Context context, int source, TrackerInfo res) {
        // MessageKeys holds a shared static key set, so the short keys chosen here are switched
        // back to long keys before the method returns.
        if (source == 31) MessageKeys.useShortKeys();
        else MessageKeys.useLongKeys();
        List<HistoryEvent> events;
        // Any code other than 200 yields an immutable empty list without reading the data.
        if (200 == res.getCode()) {
            try {
                JSONObject dataObject = res.getData();

                JSONArray eventsJson = dataObject.getJSONArray(MessageKeys.dataKey);

                List<String> memberIdList = UgsDBHelper.getAllMemberIds(context);
                events = new ArrayList<HistoryEvent>(eventsJson.length());
                for (int i = 0; i < eventsJson.length(); i++) {
                    try {
                        HistoryEvent event = new HistoryEvent();
                        JSONObject json = eventsJson.getJSONObject(i);

                        // Items whose watch id is not among the stored member ids are skipped
                        // without error.
                        if (memberIdList.contains(json.getString(MessageKeys.watchIdKey))) {
                            if (source == 31) {
                                // A missing type code defaults to "loc", and unknown codes also
                                // map to location.
                                switch (dataObject.optString(MessageKeys.typeKey, "loc")) {
                                    case "loc":
                                        event.setType("location");
                                        break;
                                    case "sosv2":
                                        event.setType("sos");
                                        break;
                                    case "sfz_ent":
                                        event.setType("safezone_entry");
                                        break;
                                    case "sfz_ext":
                                        event.setType("safezone_exit");
                                        break;
                                    case "ba_alr":
                                        event.setType("battery_alert");
                                        break;
                                    case "ba_sts":
                                        event.setType("battery_status");
                                        break;
                                    case "cls_md":
                                        event.setType("class_mode");
                                        break;
                                    case "n_wr":
                                        event.setType("not_wearing");
                                        break;
                                    case "wr":
                                        event.setType("wearing");
                                        break;
                                    default:
                                        event.setType("location");
                                        break;
                                }
                            } else
                                event.setType(json.optString(MessageKeys.typeKey,
                                        "location"));

                            // A missing duration stays null, and a missing timezone falls back to
                            // the device's default zone id.
                            event.setDuration(json.optString(MessageKeys.durationKey, null));
                            event.setTimezone(json.optString(MessageKeys.timezoneKey,
                                    TimeZone.getDefault().getID()));

                            JSONObject dataJson = json.optJSONObject(MessageKeys.dataKey);
                            if (dataJson != null) {
                                event.setMessage(dataJson.optString(MessageKeys.messageKey));
                            }

                            event.setMemberId(json.getString(MessageKeys.watchIdKey));
                            event.setMemberName(UgsDBHelper.getMemberName(context, json.getString(MessageKeys.watchIdKey)));

                            event.setGroupId(json.getString(MessageKeys.groupIdKey));

                            // The timestamp is looked up in three places: the item's time, then
                            // the location's time, then the current time. For example, an item
                            // without a time whose location has time 1200 gets 1200.
                            event.setTimestamp(json.optLong(MessageKeys.timeKey, 0));

                            JSONObject locationJson = json.getJSONObject(MessageKeys.locationKey);
                            EventLocation loc = new EventLocation();
                            loc.setLatitude(locationJson.getDouble(MessageKeys.latKey));
                            loc.setLongitude(locationJson
                                    .getDouble(MessageKeys.lngKey));
                            loc.setBatteryLevel(locationJson
                                    .optInt(MessageKeys.batteryKey));
                            // A missing signal becomes -255, a missing charging state -1, and a
                            // missing battery level 0.
                            loc.setSignalStrength(locationJson.optInt(MessageKeys.signalKey, -255));
                            loc.setChargingState(locationJson.optInt(MessageKeys.chargingStateKey, -1));
                            if (event.getTimestamp() == 0) {
                                event.setTimestamp(locationJson.optLong(MessageKeys.timeKey, System.currentTimeMillis()));
                            }
                            event.setLocation(loc);
                            switch (event.getType()) {
                                case "location":
                                    if (locationEventEnabled) {
                                        // A location of exactly (-1.0, -1.0) is replaced by this
                                        // device's last known fix, when one exists.
                                        if (loc.getLatitude() == -1.0 && loc.getLongitude() == -1.0) {
                                            Location lastKnown = getLastKnownLocation(context);
                                            if (lastKnown != null) {
                                                loc.setLatitude(lastKnown.getLatitude());
                                                loc.setLongitude(lastKnown.getLongitude());
                                            }
                                        }
                                        // Coordinates are formatted with at most six decimals, so
                                        // a latitude of 12.3456789 becomes "12.345679". A
                                        // resolved, non-blank address line is appended after a
                                        // CRLF.
                                        String address = new DecimalFormat("###.######").format(loc.getLatitude()) + ", " + new DecimalFormat("###.######").format(loc.getLongitude());
                                        AddressInfo addrObj = AddressResolver.resolveAddress(context, loc.getLatitude(),
                                                loc.getLongitude());
                                        if ((null != addrObj)
                                                && !CommonUtils.isBlank(addrObj.getAddressLine())) {
                                            address += ("\r\n" + addrObj.getAddressLine());
                                        }
                                        event.setMessage(address);
                                    }
                                    event.setCategory("event");
                                    break;
                                case "sos": {
                                    event.setCategory("alert");
                                    break;
                                }
                                case "battery_alert": {
                                    event.setCategory("alert");
                                    break;
                                }
                                // Wearing-state events take their text from string resources and
                                // ignore any message the server sent.
                                case "not_wearing": {
                                    event.setMessage(context.getString(R.string.device_off_hand));
                                    event.setCategory("event");
                                    break;
                                }
                                case "wearing": {
                                    event.setMessage(context.getString(R.string.device_on_hand));
                                    event.setCategory("event");
                                    break;
                                }
                                case "safezone_entry":
                                case "safezone_exit":
                                    // getString throws when the safe-zone id is missing; the
                                    // per-item catch below then drops only this event.
                                    String safeZoneId = json.getString(MessageKeys.safezoneIdKey);
                                    EventKey key = new EventKey(event.getTimestamp(), event.getType(), safeZoneId);

                                    // A repeated event for the same member, with the same
                                    // timestamp, type and safe zone, is shifted by the key's
                                    // counter. For example, three arrivals at 1000 are stored at
                                    // 1000, 1001 and 1002. A different event replaces the key, and
                                    // its counter starts again at 0.
                                    if (eventKeyMap.containsKey(event.getMemberId())) {
                                        EventKey lastKey = eventKeyMap.get(event.getMemberId());
                                        if (lastKey.equals(key)) {
                                            event.setTimestamp(event.getTimestamp() + lastKey.counter.incrementAndGet());
                                        } else {
                                            eventKeyMap.replace(event.getMemberId(), key);
                                        }
                                    } else {
                                        eventKeyMap.put(event.getMemberId(), key);
                                    }

                                    // The literal id "DUMMY" gets a fixed message without any
                                    // database lookup of the safe zone.
                                    if(safeZoneId.equals("DUMMY")){
                                        event.setMessage("School"+ ":_76_;" +"School");
                                        event.setCategory("event");
                                        break;
                                    }
                                    // Safe-zone messages are stored as "type:_76_;name".
                                    // parseMqttEvent splits on ":_76_;" and reads element 1, so
                                    // the separator must stay in place.
                                    event.setMessage(UgsDBHelper.getSafeZone(context, safeZoneId).getType() + ":_76_;" + UgsDBHelper.getSafeZone(context, safeZoneId).getName());
                                    event.setCategory("event");
                                    break;
                                default:
                                    event.setCategory("event");
                                    break;
                            }
                            events.add(event);
                        }
                    } catch (JSONException e) {
                        // A malformed item or a null inside one skips only that item; the loop
                        // continues with the next.
                        e.printStackTrace();
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                // Failures outside the loop, such as a missing data array, discard the whole reply
                // as an immutable empty list.
                events = Collections.emptyList();
                e.printStackTrace();
            } catch (NullPointerException npe) {
                events = Collections.emptyList();
                npe.printStackTrace();
            }
        } else {
            TrackerLog.info(logTag, "The response object is either null or empty.");
            events = Collections.emptyList();
        }
        // Restores the long keys that requests outside MQTT expect; this line is not reached if an
        // exception escapes the method.
        if (source == 31) MessageKeys.useLongKeys();
        return events;
    }

    /**
     * Rebuilds a HistoryEvent from the current cursor row, using the same column names that
     * saveEvent writes.
     */
    private HistoryEvent readEventFromCursor(Cursor cursor) {
        HistoryEvent event = new HistoryEvent();
        event.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
        event.setMemberId(cursor.getString(cursor.getColumnIndex("m_id")));
        event.setMemberName(cursor.getString(cursor
                .getColumnIndex("m_name")));
        event.setTimezone(cursor.getString(cursor.getColumnIndex("timezone")));
        event.setCategory(cursor.getString(cursor.getColumnIndex("category")));
        event.setType(cursor.getString(cursor.getColumnIndex("event_type")));
        event.setMessage(cursor.getString(cursor.getColumnIndex("message")));
        event.setDuration(cursor.getString(cursor.getColumnIndex("duration")));

        event.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));

        event.setExtD1(cursor.getString(cursor.getColumnIndex("ext_d1")));
        event.setExtD2(cursor.getString(cursor.getColumnIndex("ext_d2")));

        event.setSeen(cursor.getInt(cursor.getColumnIndex("seen")));

        EventLocation location = new EventLocation();
        location.setLatitude(cursor.getDouble(cursor
                .getColumnIndex("latitude")));
        location.setLongitude(cursor.getDouble(cursor
                .getColumnIndex("longitude")));
        location.setBatteryLevel(cursor.getInt(cursor
                .getColumnIndex("battery")));
        location.setSignalStrength(cursor.getInt(cursor.getColumnIndex("signal")));
        location.setChargingState(cursor.getInt(cursor
                .getColumnIndex("charging_state")));

        event.setLocation(location);
        return event;
    }

    /**
     * Returns the newest stored event for one member, or null when there is none.
     */
    public HistoryEvent getLatestEvent(Context context, String targetId) {
        String[] queryArgs = {targetId};
        String querySortOrder = "timestamp DESC ";
        HistoryEvent cachedEvent = null;
        Cursor cursor = context.getContentResolver().query(UgsDBProvider.EVENTS_URI, null,
                "m_id=?", queryArgs, querySortOrder);

        if ((null != cursor) && (cursor.getCount() > 0) && cursor.moveToFirst()) {
            cachedEvent = readEventFromCursor(cursor);
        }
        if (null != cursor) {
            cursor.close();
        }

        // With location events disabled, the latest location is kept in AppPreferences instead of
        // the table; it wins when it is newer than the newest stored row or when no row exists.
        if (!locationEventEnabled) {
            HistoryEvent lastLocation = AppPreferences.getLastLocation(context, targetId);
            if (lastLocation != null) {
                if (cachedEvent == null || cachedEvent.getTimestamp() < lastLocation.getTimestamp())
                    cachedEvent = lastLocation;
            }
        }
        return cachedEvent;
    }

    /**
     * Sorts in place with EventTimeComparator, so the list must be modifiable, not the immutable
     * empty list.
     */
    public void sortByTimestamp(List<HistoryEvent> events) {
        Collections.sort(events, new EventTimeComparator(this));
    }

    /**
     * For each member, this sends an MQTT location request, records the id as pending and starts a
     * LocationFetchTask bound to the current listener. Calling it again replaces the pending list
     * from any earlier call.
     */
    public void requestLocations(Context context, String[] targetIds, RecordListener.Callback callback) {
        pendingLocationRequests = new ArrayList(targetIds.length);
        refreshCallback = callback;
        for (String pId : targetIds) {
            sendLocationRequest(context, pId, MessageKeys.locationAlias);
            pendingLocationRequests.add(pId);
            new LocationFetchTask(context, eventListener).execute(pId);
        }
    }

    /**
     * Filters the list in place and returns the same list. The size check keeps an immutable empty
     * list from being touched.
     */
    synchronized List<HistoryEvent> filterEvents(List<HistoryEvent> data, String targetId,
                                                         long timestamp, int mode) {
        if (data.size() > 0) {
            Iterator<HistoryEvent> it = data.iterator();
            while (it.hasNext()) {
                HistoryEvent event = it.next();
                // When a targetId is given, events of every other member are removed.
                if (targetId != null) {
                    if (!event.getMemberId().equals(targetId)) {
                        it.remove();
                    }
                }
            }
            // In mode 1, events at or before the timestamp are also removed. For example, with a
            // timestamp of 5001, an event at 5001 is dropped and one at 6000 is kept.
            if (1 == mode) {
                it = data.iterator();
                while (it.hasNext()) {
                    if (it.next().getTimestamp() <= timestamp) it.remove();
                }
            }
        }
        return data;
    }

    /**
     * Publishes a location request by handing a topic and payload to CallbackRegistry under
     * "action_location_request" with code 1.
     */
    private void sendLocationRequest(Context context, String targetId, String request) {
        try {
            Envelope envelope = new Envelope();
            Content content = new Content();
            Payload pl = new Payload();
            pl.setText(request);
            content.setPayload(pl);
            envelope.setContent(content);

            JSONObject data = new JSONObject();
            JSONObject dObj = new JSONObject();
            JSONArray dataArr = new JSONArray();
            JSONObject infoObj = new JSONObject();
            infoObj.put("message", envelope.getContent().getPayload().getText());
            dObj.put("data", infoObj);
            dataArr.put(dObj);
            data.put("events", dataArr);

            // The topic is built from the member id pair, a "loc" segment and "request_location";
            // TopicBuilder decides how these are joined.
            TopicBuilder topic = new TopicBuilder();
            topic.addPair("user", targetId);
            topic.addSegment("loc");
            topic.addLast("request_location");

            Bundle locReq = new Bundle();
            String topicName = topic.build();
            // The payload sent names the supervisor read from the database and the target member.
            String payload = MessageJson
                    .requestLocationMessage(UgsDBHelper
                            .getSupervisorId(context), targetId);
            locReq.putString("mqtt_topic", topicName);
            locReq.putString("mqtt_json_data", payload);
            CallbackRegistry.dispatchUIAction("action_location_request", 1, locReq);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Feeds a JSON event through the same path as broadcast MQTT events. Nothing is posted to the
     * listener, and the parsed event is not returned.
     */
    public void handleMqttEvent(Context context, JSONObject data) {
        Bundle eventObj = new Bundle();
        // String.getBytes uses the platform charset, which is UTF-8 on Android and matches the
        // UTF-8 decode in parseMqttEvent.
        eventObj.putByteArray("com.welrerio.warecommgr.agent.EXTRAS_DATA", data.toString().getBytes());
        parseMqttEvent(context, eventObj);
    }

    /**
     * Decodes one MQTT event, stores it and notifies the user. It returns the parsed event, or
     * null when nothing could be parsed.
     */
    private HistoryEvent parseMqttEvent(Context context, Bundle eventObj) {
        try {
            EventHistoryManager eventManager = getInstance();
            byte e[] = eventObj.getByteArray("com.welrerio.warecommgr.agent.EXTRAS_DATA");
            String mqtteventData = new String(e, "UTF-8");
            TrackerLog.debug("mqtt", "EVENT FORM MQTT : " + mqtteventData);
            List<HistoryEvent> events = null;

            TrackerInfo res = new TrackerInfo();
            JSONObject mainObj = new JSONObject(mqtteventData);
            // The "data" object is wrapped in a one-element array and a code of 200 is set, so
            // parseEventResponse can read the message like a web-service reply.
            JSONObject dataObj = mainObj.getJSONObject("data");
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(dataObj);
            mainObj.put("data", jsonArray);
            res.setData(mainObj);
            res.setCode(200);
            events = eventManager.parseEventResponse(context, 31, res);
            if (events.size() > 0) {
                HistoryEvent ev = events.get(0);
                TrackerLog.info("mqtt", "EVENT FORM MQTT TYPE : " + ev.getType());
                // With location events disabled, location events go only to AppPreferences, which
                // getLatestEvent reads back; every other event is written to the table.
                if (!locationEventEnabled && ev.getType().equals("location")) {
                    AppPreferences.saveLastLocation(appContext, ev);
                } else {
                    eventManager.saveEvent(context, ev);
                }
                // Types in the notification list get a body built from string resources. Other
                // types in that list fall back to the event's message.
                if (isSilentEventType(ev.getType())) {
                    String body;
                    String member_id = ev.getMemberId();
                    if ("battery_status".equals(ev.getType())) {
                        body = context.getString(
                                R.string.timeline_battery_level, String.valueOf(ev.getLocation().getBatteryLevel()));
                    } else if ("safezone_entry".equals(ev.getType())) {
                        String safezonename = ev.getMessage().split(":_76_;")[1];

                        body = context.getString(R.string.timeline_safezone_entry, safezonename);
                    } else if ("safezone_exit".equals(ev.getType())) {
                        String safezonename = ev.getMessage().split(":_76_;")[1];
                        body = context.getString(R.string.timeline_safezone_exit,safezonename);
                    } else if ("battery_alert".equals(ev.getType())) {
                        // Battery levels of 5 or below use the critical text, and 6 or above the
                        // low text.
                        if (ev.getLocation().getBatteryLevel() <= 5) {
                            body = context.getString(R.string.timeline_battery_critical,
                                    String.valueOf(ev.getLocation().getBatteryLevel()));
                        } else {
                            body = context.getString(R.string.timeline_battery_low,
                                    String.valueOf(ev.getLocation().getBatteryLevel()));
                        }
                    } else if ("not_wearing".equals(ev.getType())) {
                        body = context.getString(R.string.device_off_hand);
                    } else if ("wearing".equals(ev.getType())) {
                        body = context.getString(R.string.device_on_hand);
                    } else {
                        body = ev.getMessage();
                    }

                    notificationHelper.showNotification(context, member_id, body, 13);
                }

                Bundle bundle = new Bundle();
                bundle.putParcelable("com.welrerio.warecommgr.agent.EXTRAS_DATA", ev);
                // Only sos, and battery_alert while alerts are enabled, open the alert through
                // showAlert.
                if (isAlertType(ev.getType())) {
                    showAlert(context, ev);
                }
                return ev;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean isAlertType(String eventType) {
        return "sos".equals(eventType)
                || (batteryAlertEnabled && "battery_alert".equals(eventType));
    }

    /**
     * Receives broadcast MQTT events, parses them on the calling thread and hands the results to
     * the main thread.
     */
    public class MqttEventListener implements UriActionListener {
        static final String ACTION_EVENT = "com.welrerio.wearable.MQTT_EVENT";
        final EventHistoryManager manager = EventHistoryManager.this;

        @Override
        public void onUriAction(String action, int code, Bundle b) {
            if (action.equals(ACTION_EVENT) && 1 == code) {
                HistoryEvent event = parseMqttEvent(appContext, b);
                if (event == null) return;
                if ("location".equalsIgnoreCase(event.getType())) {
                    // A location event for a member whose reply is awaited is removed from the
                    // pending list, and a completion runnable is posted.
                    if (null != pendingLocationRequests && pendingLocationRequests.size() > 0) {
                        pendingLocationRequests.remove(event.getMemberId());
                        mainHandler.post(new CompleteRunnable(this));
                    }
                }

                // The weak reference lets the posted runnable run without keeping the listener
                // alive.
                WeakReference<RecordListener> ref = new WeakReference<RecordListener>(eventListener);
                mainHandler.post(new DispatchEventRunnable(this, ref, event));
            }
        }
    }

    /**
     * Loads one page of events off the main thread and reports it to its listener. Mode 0 reads
     * the local table first; modes 1 and 3 always go to the server.
     */
    class EventLoadTask extends AsyncTask<Void, Void, List<HistoryEvent>> {
        private WeakReference<Context> contextRef;
        RecordListener listener;
        String targetId;
        String userId;
        private long startTime;
        private int mode;
        final EventHistoryManager manager = EventHistoryManager.this;

        public EventLoadTask(Context context, String targetId, long timestamp, int mode,
                             RecordListener listener) {
            contextRef = new WeakReference<Context>(context);
            this.mode = mode;
            this.listener = listener;
            this.targetId = targetId;
            this.startTime = timestamp;
            // The group id is read once when the task is built and used for the whole load.
            this.userId = AppPreferences.getCurrentGroupId(contextRef.get());
        }

        @Override
        protected void onCancelled() {
            // Clearing the listener makes onPostExecute return without calling it.
            super.onCancelled();
            listener = null;
        }

        @Override
        protected void onPreExecute() {
            if ((contextRef.get() != null) && (listener != null)) {
                listener.showStatus((targetId == null) ? userId : targetId, mode);
            }

            // The refresh thread is created on the main thread before the background work starts,
            // so doInBackground can post to it.
            if (null == refreshThread) {
                refreshThread = new HandlerThread("Thread-Dynamic refresh");
                refreshThread.start();
                refreshHandler = new Handler(refreshThread.getLooper());
            }
        }

        @Override
        protected List<HistoryEvent> doInBackground(Void... params) {
            List<HistoryEvent> data = Collections.emptyList();
            Context context = contextRef.get();
            if (null == context) {
                return data;
            }
            if (0 == mode) {
                data = queryCachedEvents(context, targetId, userId);
                // An empty cache falls back to a mode 0 server fetch, which also saves the results
                // and sets the head and tail times.
                if (data.isEmpty()) {
                    data = requestEvents(context, targetId, userId, startTime, 0);
                    filterEvents(data, targetId, startTime, 0);
                } else {
                    // A non-empty cache is returned at once, while LoadEventsTask runs on the
                    // refresh thread from the stored head time.
                    final long timestamp = AppPreferences.getHeadTime(context);
                    Runnable workerRunnable = new LoadEventsTask(this, context, timestamp);

                    // After reset the handler is null, and the refresh is skipped.
                    if (refreshHandler != null) {
                        refreshHandler.post(workerRunnable);
                    }
                }
            } else {
                data = requestEvents(context, targetId, userId, startTime, mode);
                filterEvents(data, targetId, startTime, mode);
            }
            return data;
        }

        @Override
        protected void onPostExecute(List<HistoryEvent> data) {
            // Results are dropped when the context has been collected or the task was cancelled.
            if ((contextRef.get() == null) || (listener == null)) {
                return;
            }

            listener.onRecordsLoaded(targetId, mode, data);
        }
    }

    /**
     * Identifies one safe-zone event by timestamp, type and safe-zone id. Its counter records how
     * many repeats have been shifted so far.
     */
    static class EventKey {
        long timestamp;
        String type;
        String content;
        AtomicInteger counter = new AtomicInteger(0);

        public EventKey(long timestamp, String type, String content) {
            this.timestamp = timestamp;
            this.type = type;
            this.content = content;
        }

        @Override
        public boolean equals(Object obj) {
            if (null != obj && (obj instanceof EventKey)) {
                EventKey key = (EventKey) obj;
                if (this.content.equals(key.content) && this.type.equals(key.type)
                        && (this.timestamp == key.timestamp)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Holds the request text; sendLocationRequest places it in Content, which in turn sits in an
     * Envelope.
     */
    private class Payload {
        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        private String text;
    }

    private class Content {
        public Payload getPayload() {
            return payload;
        }

        public void setPayload(Payload payload) {
            this.payload = payload;
        }

        private Payload payload;
    }

    private class Envelope {
        public Content getContent() {
            return content;
        }

        public void setContent(Content content) {
            this.content = content;
        }

        private Content content;
    }

}

/*
 * Fetches the latest reported location of one member's device from the device status search
 * service and turns each returned entry into a location HistoryEvent. doInBackground builds a JSON
 * query from the supervisor id and the device id found for the member id given as the first
 * parameter. It posts the query and parses the reply only on HTTP 200; every other outcome gives
 * an empty list. onPostExecute then saves each event as the last location and passes it to the
 * RecordListener, as long as both weakly held references are still alive.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import android.content.Context;
import android.os.AsyncTask;

import app.connection.MessageKeys;
import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;
import app.core.wearable.device.state.AppPreferences;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationFetchTask extends AsyncTask<String, Void, List<HistoryEvent>> {

    private WeakReference<Context> contextRef;
    private WeakReference<RecordListener> listenerRef;

    public LocationFetchTask(Context context, RecordListener listener) {
        contextRef = new WeakReference<>(context);
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected List<HistoryEvent> doInBackground(String... params) {

        try {
            // If the context has already been collected, no request is sent and the empty list is
            // returned.
            if (contextRef.get() != null) {
                JSONObject payload = new JSONObject();
                JSONObject device = new JSONObject();
                JSONArray selectedUsers = new JSONArray();
                String memberId = UgsDBHelper.getSupervisorId(contextRef.get());
                selectedUsers.put(memberId);
                device.put("usersAssigned", selectedUsers);
                payload.put("device", device);

                // The projection limits the reply to the location key, device._id and
                // latest.location.
                JSONArray projection = new JSONArray();
                projection.put(MessageKeys.locationKey);
                projection.put("device._id");
                projection.put("latest.location");
                payload.put("projection", projection);

                // params[0] must hold a member id. The device id found for it is also used later
                // to look up the member for every parsed entry.
                String deviceId = UgsDBHelper.getDeviceIdByMemberId(contextRef.get(), params[0]);
                device.put("_id", deviceId);

                TrackerInfo info = WebServiceJson.postObject(contextRef.get(), ServiceUrls.buildDeviceStatusesSearchUrl(contextRef.get()), payload);
                // Only HTTP 200 is parsed; any other code falls through to the empty list, and a
                // JSONException while building the query ends the same way.
                if (HttpURLConnection.HTTP_OK == info.getCode()) {
                    return parseLocations(info, deviceId);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return Collections.emptyList();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected void onPostExecute(List<HistoryEvent> result) {
        super.onPostExecute(result);


        // Results are dropped once the context or the listener is gone. An empty list leaves both
        // saved state and listener untouched.
        if (contextRef.get() != null && listenerRef.get() != null) {

            for (HistoryEvent record : result) {
                AppPreferences.saveLastLocation(contextRef.get(), record);
                listenerRef.get().addRecord(record);
            }

        }
    }

    /**
     * Each entry needs a latest timestamp and a location object with lat and lng. An entry missing
     * any of these is logged and skipped while the others are kept. If the data array itself
     * cannot be read, the empty list is returned.
     */
    private List<HistoryEvent> parseLocations(TrackerInfo info, String deviceId) {
        List<HistoryEvent> records = Collections.emptyList();
        try {
            JSONObject jsonObject = info.getData();
            JSONArray data = jsonObject.getJSONArray(MessageKeys.dataKey);
            records = new ArrayList<HistoryEvent>(data.length());

            for (int i = 0; i < data.length(); i++) {

                try {
                    JSONObject item = data.getJSONObject(i);
                    HistoryEvent historyEvent = new HistoryEvent();

                    // The timestamp comes from the latest object, while coordinates and device
                    // state come from the location object.
                    historyEvent.setTimestamp(item.getJSONObject(MessageKeys.latestKey).getLong(MessageKeys.locationAltKey));
                    EventLocation location = new EventLocation();
                    JSONObject object = item.getJSONObject(MessageKeys.locationKey);
                    location.setLatitude(object.getDouble(MessageKeys.latKey));
                    location.setLongitude(object.getDouble(MessageKeys.lngKey));
                    // Source keys map to stored fields: battery goes to batteryLevel, signal to
                    // signalStrength, charging state to chargingState.
                    location.setBatteryLevel(object.optInt(MessageKeys.batteryKey));
                    // A missing signal value becomes -255 and a missing charging state becomes -1.
                    // A missing battery value becomes 0 through optInt, and a missing timezone
                    // becomes the default zone id.
                    location.setSignalStrength(object.optInt(MessageKeys.signalKey, -255));
                    location.setChargingState(object.optInt(MessageKeys.chargingStateKey, -1));
                    historyEvent.setTimezone(object.optString(MessageKeys.timezoneKey, TimeZone.getDefault().getID()));
                    historyEvent.setLocation(location);

                    // The member id is the user assigned to the device, and that user's name
                    // becomes the member name.
                    String device = UgsDBHelper.getMemberIdByDeviceId(contextRef.get(), deviceId);
                    historyEvent.setMemberId(device);
                    historyEvent.setMemberName(UgsDBHelper.getMemberName(contextRef.get(), device));
                    // Constant values mark these as plain location events in the current group,
                    // with empty text fields and seen set to 0.
                    historyEvent.setCategory("event");
                    historyEvent.setType("location");
                    historyEvent.setMessage("");
                    historyEvent.setDuration("");
                    historyEvent.setGroupId(AppPreferences.getCurrentGroupId(contextRef.get()));
                    historyEvent.setExtD1("");
                    historyEvent.setExtD2("");
                    historyEvent.setSeen(0);
                    records.add(historyEvent);
                } catch (JSONException je) {
                    je.printStackTrace();
                } catch (NullPointerException pe) {
                    pe.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException je) {
            je.printStackTrace();
        }
        return records;
    }
}

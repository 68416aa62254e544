/*
 * Builds the JSON message strings for devices, mostly shaped as {"type": ..., "data": {...}}. A
 * JSONException is printed, and the object built so far is returned as a string, so callers get
 * text rather than an exception.
 */
package app.connection;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageJson {
    /**
     * Example: ("a", "b") yields "type" forget_device with "data" {"from":"a","to":"b"}. Keys here
     * are literals rather than MessageKeys fields, so short-key mode does not change them.
     */
    public static String forgetDeviceMessage(String fromId, String toId) {
        JSONObject supJSON = new JSONObject();
        try {
            JSONObject childJSON = new JSONObject();
            childJSON.put("from", fromId);
            childJSON.put("to", toId);
            supJSON.put("type", "forget_device");
            supJSON.put("data", childJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return supJSON.toString();
    }

    public static String requestLocationMessage(String fromId, String toId) {
        JSONObject supJSON = new JSONObject();
        try {
            JSONObject childJSON = new JSONObject();
            childJSON.put("from", fromId);
            childJSON.put("to", toId);
            supJSON.put("type", "request_location");
            supJSON.put("data", childJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return supJSON.toString();
    }

    /**
     * A null dataJson removes the "data" entry, as org.json put does with null values, leaving
     * only the type.
     */
    public static String typedMessage(String type, JSONObject dataJson) {
        JSONObject supJSON = new JSONObject();
        try {
            supJSON.put("type", type);
            supJSON.put("data", dataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return supJSON.toString();
    }

    public static String alertDeviceMessage(String fromId, String toId, int emergencyAlertType) {
        JSONObject supJSON = new JSONObject();
        try {
            JSONObject childJSON = new JSONObject();
            childJSON.put("from", fromId);
            childJSON.put("to", toId);
            // alert_type is stored as a JSON number, not a string.
            childJSON.put("alert_type", emergencyAlertType);
            supJSON.put("type", "alert_device");
            supJSON.put("data", childJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return supJSON.toString();
    }
    /**
     * Yields {"fcm": arn}; a null arn gives "{}".
     */
    public static String fcmMessage(String arn) {

        JSONObject jsonObject = new JSONObject();
        try {
        jsonObject.put("fcm",arn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}

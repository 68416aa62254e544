/*
 * Sends blocking HTTP requests to a JSON web service with OkHttp and turns the answers into
 * TrackerInfo or DeviceInfo objects, strings or booleans, storing some results in the local
 * database and preferences. Most request methods go through executeRequestLogged, which builds a
 * fresh client, records the HTTP status in the per-thread lastStatusCode, reports non-200 JSON
 * answers to analytics and starts a logout on 401. Typical callers preset that status, make the
 * call, copy the status into their result, then read message, code, data and sub-code fields from
 * the body. A few methods build their own client, and some of those leave lastStatusCode
 * untouched.
 */
package app.connection;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.db.UgsDBProvider;
import com.welrerio.bwcompanion.tracker.utils.AnalyticsLogger;
import com.welrerio.bwcompanion.tracker.utils.ImageUtils;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.sprint.watchmego.R;

import app.config.AppConstants;
import app.core.wearable.device.model.SyncManager;
import app.core.wearable.device.model.UserInfo;
import app.mqtt.DeviceInfo;
import app.core.wearable.device.state.AppPreferences;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a general utility class for executing synchronous HTTP requests and
 * parsing the responses.
 */
public class WebServiceJson {

    /**
     * Selects the verb in executeRequest and executeRequestLogged. Only POST and PUT attach the
     * string body as JSON, so a body passed together with GET or DELETE is dropped and null is the
     * usual body for those two.
     */
    public static enum HttpMethod {
        POST, GET, PUT, DELETE;
    }

    /**
     * Status written into lastStatusCode and into TrackerInfo when no usable response arrived.
     * Presetting it before a call lets it survive an IOException, and several methods force it
     * back after a null or unparsable body, so a 401 logout also reaches their callers as this
     * value.
     */
    private static int errorCode = 100;
    /**
     * Sub-code stored whenever the response has no data object, or has one without a sub-code
     * entry.
     */
    private static int defaultId = 0;
    /**
     * Remaining-attempts value stored when a data object is present but lacks that entry; when the
     * response has no data object at all the count is not set.
     */
    private static int unsetValue = -1;

    /**
     * Every request method writes this field, and callers read it after the call returns. Each
     * thread has its own value, so it holds the status of the last request made on that thread.
     */
    private static final ThreadLocal<Integer> lastStatusCode = ThreadLocal.withInitial(() -> errorCode);
    /**
     * Content type of every string body sent by these helpers; the multipart uploads give their
     * file parts their own types instead.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Public and unsynchronized; logRequest reads it on every call. When true, the URL, request
     * body, status, status message and response body are each written as debug lines; when false
     * only the last URL path segment is logged.
     */
    public static boolean verboseLogging;

    /**
     * It is executed synchronously on the calling thread.
     *
     * @param context
     * @param url - web service URL
     * @param jsonBody - request body (JSON format) to be posted to the server
     * @param httpMethod
     * @return the response in JSON format
     */
    public static String executeRequest(Context context, String url,
                                        String jsonBody, HttpMethod httpMethod) {
        // Each call builds a new client: 30 seconds to connect and two minutes each for reading
        // and writing.
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(30L, TimeUnit.SECONDS);
            builder.readTimeout(2L, TimeUnit.MINUTES);
            builder.writeTimeout(2L, TimeUnit.MINUTES);
            OkHttpClient client = builder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);

            // There is no default branch; the four enum values cover every case.
            switch (httpMethod) {
                case POST:
                    requestBuilder.post(RequestBody.create(jsonMediaType, jsonBody));
                    break;
                case GET:
                    requestBuilder.get();
                    break;
                case PUT:
                    requestBuilder.put(RequestBody.create(jsonMediaType, jsonBody));
                    break;
                case DELETE:
                    requestBuilder.delete();
                    break;
            }

            // execute() blocks the calling thread until the response arrives, and string() then
            // reads the whole body into memory.
            Response response = client.newCall(requestBuilder.build()).execute();
            String body = response.body().string();
            // The status is stored only after the body was read, so a failure while reading leaves
            // the previous value of lastStatusCode in place.
            WebServiceJson.lastStatusCode.set(response.code());
            // The body is returned for any status, including error statuses; unlike
            // executeRequestLogged this method neither checks that the body is JSON, reports
            // non-200 answers nor reacts to 401.
            logRequest(url, jsonBody, WebServiceJson.lastStatusCode.get(), response.message(), body);
            return body;
        } catch (IOException e) {
            e.printStackTrace();
            new AnalyticsLogger().logExceptionEvent(context, e.toString());
        }
        return null;
    }

    /**
     * It is executed synchronously on the calling thread.
     *
     * @param context
     * @param url - web service URL
     * @param jsonData - request body (JSON format) to be posted to the server
     * @param httpMethod
     * @return the response in JSON format
     */
    public static String executeRequestLogged(Context context, String url, String jsonData, HttpMethod httpMethod) {

        String responseJson = null;

        // Client settings and verb selection are the same as in executeRequest; the difference
        // lies in the checks that follow the response.
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(30L, TimeUnit.SECONDS);
            builder.readTimeout(2L, TimeUnit.MINUTES);
            builder.writeTimeout(2L, TimeUnit.MINUTES);
            OkHttpClient client = builder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);

            switch (httpMethod) {
                case POST:
                    requestBuilder.post(RequestBody.create(jsonMediaType, jsonData));
                    break;
                case GET:
                    requestBuilder.get();
                    break;
                case PUT:
                    requestBuilder.put(RequestBody.create(jsonMediaType, jsonData));
                    break;
                case DELETE:
                    requestBuilder.delete();
                    break;
            }

            Response response = client.newCall(requestBuilder.build()).execute();
            responseJson = response.body().string();

            // The status is recorded before parsing, so a body that is not JSON still updates
            // lastStatusCode even though the method then returns null.
            lastStatusCode.set(response.code());
            // This parse works as a validation step: a body that is not a JSON object throws
            // JSONException, skips logRequest and ends in the analytics catch with a null result.
            JSONObject respObj = new JSONObject(responseJson);
            logRequest(url, jsonData, lastStatusCode.get(), response.message(),
                    responseJson);

            // Every non-200 answer is reported with a key from buildErrorKey and the endpoint's
            // last path segment; for example status 409 with sub-code 3 on a URL ending in users
            // gives key 409_3 and segment users. Only 401 changes the return value.
            if (lastStatusCode.get() != 200) {
                new AnalyticsLogger().logServerApiEvent(context, buildErrorKey(respObj, lastStatusCode.get()), lastPathSegment(url));
                if (lastStatusCode.get() == 401) {
                    // Token has been expired
                    LogoutManager ds = new LogoutManager();
                    // The logout runs asynchronously with a string resource as its reason; this
                    // method does not wait for it and returns null straight away.
                    ds.logoutAsync(context, context.getString(R.string.certificate_issue));
                    return null;
                }
            }
            // Callers must check lastStatusCode themselves, since a 4xx or 5xx JSON body comes
            // back here exactly like a 200 body.
            return responseJson;
        } catch (IOException e) {
            e.printStackTrace();
            new AnalyticsLogger().logExceptionEvent(context, e.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            new AnalyticsLogger().logExceptionEvent(context, e.toString());
        }

        return null;
    }

    /**
     * Send a JSON object to the server for processing and return a subcode.
     *
     * @param context
     * @param jsonObj
     * @param postUrl
     * @return Tracker info object
     */
    public static TrackerInfo postJson(Context context, String postUrl, JSONObject jsonObj) {

        // Preset so the status copied below is errorCode when executeRequestLogged fails before
        // any response arrives.
        WebServiceJson.lastStatusCode.set(errorCode);
        TrackerInfo trackerInfo = new TrackerInfo();
        String postBody = jsonObj.toString();
        String jsonResponse = executeRequestLogged(context, postUrl, postBody,
                HttpMethod.POST);
        // Copied before parsing, so a null response after a 401 or after a non-JSON body still
        // carries the real HTTP status.
        trackerInfo.setStatusCode(WebServiceJson.lastStatusCode.get());
        if (jsonResponse != null) {
            try {
                JSONObject jRoot = new JSONObject(jsonResponse);
                // message is required: without it JSONException skips the sub-code, which keeps
                // TrackerInfo's own default.
                String message = jRoot.getString("message");
                trackerInfo.setMessage(message);
                // Example: a body with message ok and a data object holding sub-code 5 yields
                // message ok and sub-code 5; the same body without data, or with data but no
                // sub-code, yields defaultId.
                if (jRoot.has(MessageKeys.dataKey)) {
                    JSONObject jData = jRoot.getJSONObject(MessageKeys.dataKey);
                    if (jData.has(MessageKeys.subCodeKey)) {
                        int subCode = jData.getInt(MessageKeys.subCodeKey);
                        trackerInfo.setSubCode(subCode);
                    } else {
                        trackerInfo.setSubCode(defaultId);
                    }
                } else {
                    trackerInfo.setSubCode(defaultId);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return trackerInfo;
    }

    /**
     * Posts like postJson but with its own client whose connect timeout is 60 seconds, and also
     * reads the remaining-attempts count. It bypasses executeRequestLogged, so a 401 triggers no
     * logout, and an IOException leaves the TrackerInfo status unset.
     */
    public static TrackerInfo postWithLongTimeout(Context context, String postUrl, JSONObject jsonObj) {
        String jsonResponse = null;
        TrackerInfo trackerInfo = new TrackerInfo();
        try {
            String postBody = jsonObj.toString();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60L, TimeUnit.SECONDS);
            builder.readTimeout(2L, TimeUnit.MINUTES);
            builder.writeTimeout(2L, TimeUnit.MINUTES);
            OkHttpClient client = builder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(postUrl);
            requestBuilder.post(RequestBody.create(jsonMediaType, postBody));
            Request request = requestBuilder.build();
            Response response = client.newCall(request).execute();
            jsonResponse = response.body().string();

            // This writes the shared per-thread status, so callers may read the code either from
            // lastStatusCode or from the returned object.
            lastStatusCode.set(response.code());
            logRequest(postUrl, jsonObj.toString(), lastStatusCode.get(),
                    response.message(), jsonResponse);
            trackerInfo.setStatusCode(WebServiceJson.lastStatusCode.get());
            if (jsonResponse != null) {
                JSONObject jRoot = new JSONObject(jsonResponse);
                // Non-200 answers are sent to analytics before the fields are read, with the same
                // key and segment as in executeRequestLogged.
                if (lastStatusCode.get() != 200) {
                    new AnalyticsLogger().logServerApiEvent(context, buildErrorKey(jRoot, lastStatusCode.get()), lastPathSegment(postUrl));
                }
                // Without a message the method returns early with only the status, so sub-code and
                // remaining attempts keep TrackerInfo defaults.
                if (jRoot.has("message")) {
                    trackerInfo.setMessage(jRoot.getString("message"));
                } else {
                    return trackerInfo;
                }
                if (jRoot.has(MessageKeys.dataKey)) {
                    JSONObject jData = jRoot.getJSONObject(MessageKeys.dataKey);
                    if (jData.has(MessageKeys.subCodeKey)) {
                        int subCode = jData.getInt(MessageKeys.subCodeKey);
                        trackerInfo.setSubCode(subCode);
                    } else {
                        trackerInfo.setSubCode(defaultId);
                    }

                    // Example: data with sub-code 2 and one remaining attempt gives sub-code 2 and
                    // 1; data with neither gives defaultId and unsetValue. With no data object
                    // only the sub-code is set.
                    if (jData.has(MessageKeys.remainingAttemptsKey)) {
                        int remainingAttempts = jData.getInt(MessageKeys.remainingAttemptsKey);
                        trackerInfo.setRemainingAttempts(remainingAttempts);
                    } else {
                        trackerInfo.setRemainingAttempts(unsetValue);
                    }
                } else {
                    trackerInfo.setSubCode(defaultId);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return trackerInfo;
    }

    /**
     * Fetch the ugs token from the server.
     *
     * @param context
     * @param url
     * @return the token
     */
    public static String fetchToken(Context context, String url) {
        String token = null;

        // Sends a GET with no body. null comes back when the request failed, the body was not JSON
        // or a 401 started a logout; otherwise the token is read with optString, which gives an
        // empty string rather than null when ugs_token is absent.
        WebServiceJson.lastStatusCode.set(errorCode);
        TrackerInfo trackerInfo = new TrackerInfo();
        String jsonResponse = executeRequestLogged(context, url, null,
                HttpMethod.GET);

        trackerInfo.setStatusCode(WebServiceJson.lastStatusCode.get());
        if (jsonResponse != null) {
            try {
                JSONObject jRoot = new JSONObject(jsonResponse);
                token = jRoot.optString("ugs_token");

            } catch (JSONException e) {

                e.printStackTrace();
            }
        }

        return token;
    }

    /**
     * Delete resource and get status code & message
     *
     * @param url
     * @return Tracker info object
     */
    public static TrackerInfo deleteResource(Context context, String url) {

        String jsonResponse = null;
        // The status is errorCode if the DELETE got no response; otherwise it is the HTTP status,
        // including error statuses whose body is still parsed for a message.
        WebServiceJson.lastStatusCode.set(errorCode);
        TrackerInfo trackerInfo = new TrackerInfo();
        try {
            jsonResponse = executeRequestLogged(context, url, null,
                    HttpMethod.DELETE);
            trackerInfo.setStatusCode(WebServiceJson.lastStatusCode.get());
            if (jsonResponse != null) {
                JSONObject jRoot = new JSONObject(jsonResponse);
                // A body without message throws, leaving the message unset while the status has
                // already been copied.
                String message = jRoot.getString("message");
                trackerInfo.setMessage(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return trackerInfo;
    }

    /**
     * Post user data to web service
     *
     * @param reqUrl
     * @param postData
     * @return Tracker info object
     */
    public static TrackerInfo postUserData(Context context, String reqUrl, JSONObject postData) {

        // Preset so an absent response reports errorCode; the flow matches postObject and
        // postJsonObject.
        WebServiceJson.lastStatusCode.set(errorCode);
        TrackerInfo trackerInfo = new TrackerInfo();
        String postBody = postData.toString();
        String jsonResponse = executeRequestLogged(context, reqUrl, postBody,
                HttpMethod.POST);

        trackerInfo.setStatusCode(WebServiceJson.lastStatusCode.get());
        if (jsonResponse != null) {
            try {
                JSONObject jRoot = new JSONObject(jsonResponse);
                // The whole response object becomes the data, so callers read any field they need
                // from it.
                trackerInfo.setData(jRoot);
            } catch (JSONException e) {
                e.printStackTrace();
                // An unparsable body and a null response both report errorCode, overwriting the
                // HTTP status copied above.
                trackerInfo.setStatusCode(errorCode);
            }
        } else {
            trackerInfo.setStatusCode(errorCode);
        }

        return trackerInfo;
    }

    /**
     * Parse shadow response
     *
     * @param context
     * @param serviceUrl
     * @param jsonShadow
     * @return Shadow info
     */
    public static DeviceInfo parseShadow(Context context, String serviceUrl, JSONObject jsonShadow) {
        // Builds a DeviceInfo from the optional desired and reported blocks; a null shadow returns
        // a DeviceInfo holding only the URL, while a JSON error in either block returns null.
        DeviceInfo shadowInfo = new DeviceInfo(serviceUrl);
        if (jsonShadow != null) {
            try {
                if (jsonShadow.has("desired")) {
                    JSONObject jDesired = jsonShadow.getJSONObject("desired");
                    // Only version is mandatory; interval, days, start and end fall back to the
                    // refresh interval constant, the literal days string, 00:00 and 23:59 when
                    // absent.
                    int rate = jDesired.optInt("locPubInt", AppConstants.REFRESH_INTERVAL.intValue());
                    // A missing version throws and, through the outer catch, discards the whole
                    // result as null even though earlier values were already set on shadowInfo.
                    String version = jDesired.getString("version");
                    String reportDays = jDesired.optString("locPubDays", "1.1.1.1.1.1.1");
                    String startTime = jDesired.optString("locPubStart", "00:00");
                    String endTime = jDesired.optString("locPubEnd", "23:59");
                    shadowInfo.setDesiredInterval(rate);
                    shadowInfo.setDesiredVersion(version);
                    shadowInfo.setDesiredDays(reportDays);
                    shadowInfo.setDesiredStartTime(startTime);
                    shadowInfo.setDesiredEndTime(endTime);

                    try {
                        // The device's contacts are deleted before the array is inserted again, so
                        // each sync replaces the stored phonebook instead of appending. The broad
                        // catch keeps a failing contact from stopping the shadow parse, but
                        // contacts after the failing one stay missing.
                        if (jDesired.has("phonebooks")) {
                            UgsDBHelper.deleteContactsByDevice(context, serviceUrl);
                            JSONArray jPhonebooks = jDesired.getJSONArray("phonebooks");
                            for (int i = 0; i < jPhonebooks.length(); i++) {
                                UgsDBHelper.insertContact(context, serviceUrl, jPhonebooks.getJSONObject(i));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Safe zones are replaced the same way, but a JSON error here returns null
                        // for the whole parse after the deletes have already run; other exception
                        // types propagate to the caller.
                        if (jDesired.has("safezones")) {
                            UgsDBHelper.deleteSafeZonesByDevice(context, serviceUrl);
                            JSONArray jSafezones = jDesired.getJSONArray("safezones");
                            for (int i = 0; i < jSafezones.length(); i++) {
                                // Each zone is parsed, converted to ContentValues and inserted in
                                // one chain, so a bad entry stops the loop at that index with
                                // earlier zones already stored.
                                UgsDBHelper.insertSafeZone(context,
                                        UgsDBHelper.toSafeZoneValues(UgsDBHelper.parseSafeZone(serviceUrl,
                                                jSafezones.getJSONObject(i))));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                // The reported block uses the same defaults and the same mandatory version, but
                // writes nothing to the database.
                if (jsonShadow.has("reported")) {
                    JSONObject jReported = jsonShadow.getJSONObject("reported");
                    int rate = jReported.optInt("locPubInt", AppConstants.REFRESH_INTERVAL.intValue());
                    String version = jReported.getString("version");
                    String reportDays = jReported.optString("locPubDays", "1.1.1.1.1.1.1");
                    String startTime = jReported.optString("locPubStart", "00:00");
                    String endTime = jReported.optString("locPubEnd", "23:59");
                    shadowInfo.setReportedInterval(rate);
                    shadowInfo.setReportedVersion(version);
                    shadowInfo.setReportedDays(reportDays);
                    shadowInfo.setReportedStartTime(startTime);
                    shadowInfo.setReportedEndTime(endTime);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return shadowInfo;
    }

    /**
     * Create supervisor
     *
     * @param context
     * @param serviceUrl
     * @param jsonObj
     * @return the response in JSON format
     */
    public static TrackerInfo createSupervisor(Context context, String serviceUrl, JSONObject jsonObj) {

        WebServiceJson.lastStatusCode.set(errorCode);
        TrackerInfo trackerInfo = new TrackerInfo();
        try {
            // Adds type supervisor to the caller's own JSONObject before sending, so that object
            // is changed after the call.
            jsonObj.put("type", "supervisor");
            String postBody = jsonObj.toString();
            String jsonResponse = executeRequestLogged(context, serviceUrl,
                    postBody, HttpMethod.POST);

            trackerInfo.setStatusCode(WebServiceJson.lastStatusCode.get());
            if (jsonResponse != null) {
                JSONObject jRoot = new JSONObject(jsonResponse);
                String message = jRoot.getString("message");
                trackerInfo.setMessage(message);

                if (jRoot.has(MessageKeys.dataKey)) {
                    JSONObject jData = jRoot.getJSONObject(MessageKeys.dataKey);
                    if (jData.has(MessageKeys.subCodeKey)) {
                        int subCode = jData.getInt(MessageKeys.subCodeKey);
                        trackerInfo.setSubCode(subCode);
                    } else {
                        trackerInfo.setSubCode(defaultId);
                    }
                } else {
                    trackerInfo.setSubCode(defaultId);
                }

                // Success is judged by the body's code field, not the HTTP status. code is
                // mandatory, and with code 200 a missing user _id or ugs_token throws after
                // message and sub-code were already stored.
                int code = jRoot.getInt("code");

                if (code == 200) {
                    JSONObject jUser = jRoot.getJSONObject("user");
                    trackerInfo.setId(jUser.getString("_id"));
                    String ugsToken = jRoot.getString("ugs_token");
                    trackerInfo.setUgsToken(ugsToken);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return trackerInfo;
    }

    /**
     * Send a JSON object to the server for processing
     *
     * @param context
     * @param url
     * @param jsonObj
     * @return Tracker info object
     */
    public static TrackerInfo postJsonParsed(Context context, String url, JSONObject jsonObj) {

        // Builds its own client with the standard timeouts and bypasses executeRequestLogged, so
        // there is no analytics reporting and no logout on 401.
        try {

            String postBody = jsonObj.toString();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(30L, TimeUnit.SECONDS);
            builder.readTimeout(2L, TimeUnit.MINUTES);
            builder.writeTimeout(2L, TimeUnit.MINUTES);
            OkHttpClient client = builder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.post(RequestBody.create(jsonMediaType, postBody));
            Request request = requestBuilder.build();
            Response response = client.newCall(request).execute();
            String responseJson = response.body().string();

            // This local variable hides the thread-local field, so the shared lastStatusCode is
            // not updated; the status exists only in the returned object.
            int lastStatusCode = response.code();
            JSONObject respObj = new JSONObject(responseJson);
            logRequest(url, jsonObj.toString(), lastStatusCode, response.message(), responseJson);
            TrackerInfo trackerInfo = new TrackerInfo();
            trackerInfo.setStatusCode(lastStatusCode);
            // message is required; any IOException or JSONException, including a missing message,
            // makes the method return null rather than a partly filled object.
            trackerInfo.setMessage(respObj.getString("message"));
            if (respObj.has(MessageKeys.dataKey)) {
                JSONObject respData = respObj.getJSONObject(MessageKeys.dataKey);
                if (respData.has(MessageKeys.subCodeKey)) {
                    int subCodeValue = respData.getInt(MessageKeys.subCodeKey);
                    trackerInfo.setSubCode(subCodeValue);
                } else {
                    trackerInfo.setSubCode(defaultId);
                }

                if (respData.has(MessageKeys.remainingAttemptsKey)) {
                    int remainingAttemptsValue = respData.getInt(MessageKeys.remainingAttemptsKey);
                    trackerInfo.setRemainingAttempts(remainingAttemptsValue);
                } else {
                    trackerInfo.setRemainingAttempts(unsetValue);
                }
            } else {
                trackerInfo.setSubCode(defaultId);
            }
            return trackerInfo;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Update a resource with PUT and keep the returned data
     *
     * @param context
     * @param jsonObj
     * @param reqUrl
     * @return Tracker info object
     */
    public static TrackerInfo updateResource(Context context, String reqUrl, JSONObject jsonObj) {
        TrackerInfo trackerInfo = new TrackerInfo();
        // Preset to 0 rather than errorCode. The returned status is filled only for a 200, so for
        // any other answer the code is found only in lastStatusCode, and after an IOException that
        // still reads 0.
        WebServiceJson.lastStatusCode.set(0);
        String postBody = jsonObj.toString();
        String jsonResponse = executeRequestLogged(context, reqUrl, postBody,
                HttpMethod.PUT);

        if (jsonResponse != null) {
            try {
                if (WebServiceJson.lastStatusCode.get() == 200) {
                    JSONObject jRoot = new JSONObject(jsonResponse);
                    // A 200 body must carry a data object; that object, not the whole response,
                    // becomes the TrackerInfo data.
                    JSONObject dataObj = jRoot.getJSONObject(MessageKeys.dataKey);
                    trackerInfo.setData(dataObj);
                    trackerInfo.setStatusCode(lastStatusCode.get());

                } else {
                    int code = WebServiceJson.lastStatusCode.get();
                }
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }

        return trackerInfo;
    }

    /**
     * Update user profile
     *
     * @param context
     * @param jsonObj
     * @param reqUrl
     * @return Tracker info object
     */
    public static TrackerInfo updateUserProfile(Context context, String reqUrl, JSONObject jsonObj) {

        // Preset so an absent response reports errorCode in the copied status.
        WebServiceJson.lastStatusCode.set(errorCode);
        TrackerInfo trackerInfo = new TrackerInfo();
        try {
            String postBody = jsonObj.toString();
            String jsonResponse = executeRequestLogged(context, reqUrl, postBody,
                    HttpMethod.PUT);
            trackerInfo.setStatusCode(WebServiceJson.lastStatusCode.get());

            if (jsonResponse != null) {
                JSONObject jRoot = new JSONObject(jsonResponse);
                String message = jRoot.getString("message");
                trackerInfo.setMessage(message);
                // This runs for any status that returns a body with data. Its _id, email, phone
                // and name are all required and copied into the local member record; a missing
                // field throws before updateMember, so the database stays unchanged while message
                // and status are already set.
                String flag = MessageKeys.dataKey;
                if (jRoot.has(flag)) {
                    UserInfo member = new UserInfo();
                    JSONObject jMember = jRoot.getJSONObject(flag);
                    member.setId(jMember.getString("_id"));
                    member.setEmail(jMember.getString("email"));
                    member.setPhone(jMember.getString("phone"));
                    member.setName(jMember.getString("name"));
                    UgsDBHelper.updateMember(context, member);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return trackerInfo;
    }

    /**
     * @param context
     * @param putUrl
     * @param jsonObj
     * @return the response in JSON format
     */
    public static TrackerInfo putUserInfo(Context context, String putUrl, JSONObject jsonObj) {

        WebServiceJson.lastStatusCode.set(errorCode);
        TrackerInfo trackerInfo = new TrackerInfo();
        // The status starts as errorCode and, once a body is parsed, is replaced by the body's
        // code field rather than the HTTP status.
        trackerInfo.setStatusCode(WebServiceJson.lastStatusCode.get());
        try {
            String postBody = jsonObj.toString();
            String jsonResponse = executeRequestLogged(context, putUrl, postBody,
                    HttpMethod.PUT);

            if (jsonResponse != null) {

                JSONObject jRoot = new JSONObject(jsonResponse);
                String message = jRoot.getString("message");
                trackerInfo.setMessage(message);
                int statusCode = jRoot.getInt("code");
                trackerInfo.setStatusCode(statusCode);
                if (jRoot.has(MessageKeys.dataKey)) {
                    JSONObject jData = jRoot.getJSONObject(MessageKeys.dataKey);
                    if (jData.has(MessageKeys.subCodeKey)) {
                        int subCode = jData.getInt(MessageKeys.subCodeKey);
                        trackerInfo.setSubCode(subCode);
                    } else {
                        trackerInfo.setSubCode(defaultId);
                    }
                } else {
                    trackerInfo.setSubCode(defaultId);
                }
                // user is mandatory; without it JSONException leaves message, status and sub-code
                // set but no data.
                JSONObject jUser = jRoot.getJSONObject("user");
                trackerInfo.setData(jUser);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return trackerInfo;
    }

    /**
     * Register member with email and other data
     *
     * @param context
     * @param postUrl
     * @param jsonObj
     * @return Tracker info object
     */
    public static TrackerInfo registerUser(Context context, String postUrl, JSONObject jsonObj) {
        // Uses executeRequest, so error bodies such as 404 arrive here for parsing and a 401
        // triggers no logout; without any response the status stays errorCode.
        WebServiceJson.lastStatusCode.set(errorCode);
        TrackerInfo trackerInfo = new TrackerInfo();
        String postBody = jsonObj.toString();
        String jsonResponse = executeRequest(context, postUrl, postBody,
                HttpMethod.POST);
        trackerInfo.setStatusCode(WebServiceJson.lastStatusCode.get());

        if (jsonResponse != null) {
            try {
                JSONObject jRoot = new JSONObject(jsonResponse);
                String message = jRoot.getString("message");
                trackerInfo.setMessage(message);
                if (jRoot.has(MessageKeys.dataKey)) {
                    JSONObject jData = jRoot.getJSONObject(MessageKeys.dataKey);
                    if (jData.has(MessageKeys.subCodeKey)) {
                        int subCode = jData.getInt(MessageKeys.subCodeKey);
                        trackerInfo.setSubCode(subCode);
                    } else {
                        trackerInfo.setSubCode(defaultId);
                    }
                    if (jData.has(MessageKeys.remainingAttemptsKey)) {
                        int remainingAttempts = jData.getInt(MessageKeys.remainingAttemptsKey);
                        trackerInfo.setRemainingAttempts(remainingAttempts);
                    } else {
                        trackerInfo.setRemainingAttempts(unsetValue);
                    }
                } else {
                    trackerInfo.setSubCode(defaultId);
                }

                // A body code of 404 with a user object sets the status to 404 and copies that
                // account's name, email and photo URL, the URL being empty when absent. A 404
                // without user returns at once with only the fields set above.
                if (jRoot.has("code") && 404 == jRoot.getInt("code")) {
                    if (!jRoot.has("user")) {
                        return trackerInfo;
                    }

                    JSONObject userObj = jRoot.getJSONObject("user");
                    trackerInfo.setStatusCode(404);
                    String userName = userObj.getString("name");
                    trackerInfo.setUgsToken(userName);
                    String email = userObj.getString("email");
                    trackerInfo.setEmail(email);
                    String photoUrl = userObj.optString("photo_url", "");
                    trackerInfo.setUrl(photoUrl);
                }
                // When both user and ugs_token are present the account is stored locally as a
                // member and its token becomes the current user token before any group work
                // starts.
                if (jRoot.has("user") && jRoot.has("ugs_token")) {
                    String ugsToken = jRoot.getString("ugs_token");
                    JSONObject jUser = jRoot.getJSONObject("user");
                    ContentValues cvMember = UgsDBHelper.toMemberValues(context, jUser, ugsToken, null);

                    context.getContentResolver().insert(
                            UgsDBProvider.MEMBERS_URI,
                            cvMember);
                    AppPreferences.setCurrentUsrToken(context, ugsToken);

                    // Only the first group is stored; saveGroupMembers writes the group and its
                    // membership rows and returns the member ids in array order.
                    if (jUser.has("groups")) {
                        JSONArray jGroupsArr = jUser.getJSONArray("groups");

                        if (jGroupsArr.length() > 0) {
                            List<String> trackers = saveGroupMembers(context, jGroupsArr.getJSONObject(0));
                            for (String id : trackers) {
                                // The supervisor is skipped and every other member costs one GET;
                                // a profile is inserted only when fetchMember reports code 200 and
                                // user data that converts to non-null values. These nested calls
                                // overwrite lastStatusCode, so afterwards it holds the last member
                                // fetch's status while the returned object keeps the registration
                                // status.
                                if (id.equals(UgsDBHelper.getSupervisorId(context))) {
                                    continue;
                                }
                                TrackerInfo trackerProfileInfo = fetchMember(context, ugsToken, id);
                                if (trackerProfileInfo != null && 200 == trackerProfileInfo.getStatusCode()) {
                                    JSONObject jTrackerProfile = trackerProfileInfo.getData();
                                    if (jTrackerProfile != null) {
                                        ContentValues cvMember2 = UgsDBHelper.toMemberValues(context, jTrackerProfile, ugsToken, null);
                                        if (cvMember2 != null) {
                                            context.getContentResolver().insert(
                                                    UgsDBProvider.MEMBERS_URI,
                                                    cvMember2);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return trackerInfo;
    }

    /**
     * Posts a JSON object and reads the message and code from the response.
     *
     * @param context
     * @param postUrl
     * @param jsonObj
     * @return Tracker info object
     */
    public static TrackerInfo postForCode(Context context, String postUrl, JSONObject jsonObj) {
        TrackerInfo trackerInfo = new TrackerInfo();

        String postBody = jsonObj.toString();
        String jsonResponse = executeRequestLogged(context, postUrl, postBody,
                HttpMethod.POST);

        trackerInfo.setStatusCode(WebServiceJson.lastStatusCode.get());
        // The result status is the body's code field when message and code are both present; a
        // null response, an unparsable body or a missing field gives errorCode.
        if (jsonResponse != null) {
            try {
                JSONObject jRoot = new JSONObject(jsonResponse);
                String token = jRoot.getString("message");
                trackerInfo.setMessage(token);
                trackerInfo.setStatusCode(jRoot.getInt("code"));
            } catch (JSONException e) {
                e.printStackTrace();
                trackerInfo.setStatusCode(errorCode);
            }
        } else {
            trackerInfo.setStatusCode(errorCode);
        }

        return trackerInfo;
    }

    /**
     * Posts a JSON object and keeps the whole response.
     *
     * @param context
     * @param postUrl
     * @param jsonObj
     * @return Tracker info object
     */
    public static TrackerInfo postObject(Context context, String postUrl, JSONObject jsonObj) {
        // Same flow as postUserData: the whole body becomes the data and errorCode marks a null or
        // unparsable response.
        WebServiceJson.lastStatusCode.set(errorCode);
        TrackerInfo trackerInfo = new TrackerInfo();
        String postBody = jsonObj.toString();
        String jsonResponse = executeRequestLogged(context, postUrl, postBody,
                HttpMethod.POST);
        trackerInfo.setStatusCode(WebServiceJson.lastStatusCode.get());

        if (jsonResponse != null) {
            try {
                JSONObject jRoot = new JSONObject(jsonResponse);
                trackerInfo.setData(jRoot);
            } catch (JSONException e) {
                e.printStackTrace();
                trackerInfo.setStatusCode(errorCode);
            }
        } else {
            trackerInfo.setStatusCode(errorCode);
        }

        return trackerInfo;
    }

    /**
     * Send a JSON object to the server for processing
     *
     * @param context
     * @param postUrl
     * @param jsonObj
     * @return Tracker info object
     */
    public static TrackerInfo postJsonObject(Context context, String postUrl, JSONObject jsonObj) {
        // Same flow as postObject; a 401 reaches the caller as errorCode because
        // executeRequestLogged returns null after starting the logout.
        WebServiceJson.lastStatusCode.set(errorCode);
        TrackerInfo trackerInfo = new TrackerInfo();
        String postBody = jsonObj.toString();
        String jsonResponse = executeRequestLogged(context, postUrl, postBody,
                HttpMethod.POST);
        trackerInfo.setStatusCode(WebServiceJson.lastStatusCode.get());

        if (jsonResponse != null) {
            try {
                JSONObject jRoot = new JSONObject(jsonResponse);
                trackerInfo.setData(jRoot);
            } catch (JSONException e) {
                e.printStackTrace();
                trackerInfo.setStatusCode(errorCode);
            }
        } else {
            trackerInfo.setStatusCode(errorCode);
        }

        return trackerInfo;
    }

    public static boolean refreshAppToken(Context context) {

        try {
            // Waits one second on the calling thread before reading the stored supervisor token;
            // an interrupt during the wait ends in the catch and returns false.
            Thread.sleep(1000);
            String ugsToken = UgsDBHelper.getSupervisorToken(context);
            // Sends the token under ugs_token to the app-login URL. Only a body code of 200 stores
            // app_token in preferences and returns true; code 200 without app_token throws and
            // returns false.
            JSONObject jUgsToken = new JSONObject().put("ugs_token", ugsToken);
            String response = executeRequestLogged(context, ServiceUrls.buildAppLoginUrl(context),
                    jUgsToken.toString(), HttpMethod.POST);
            if (response != null) {
                JSONObject jRoot = new JSONObject(response);
                int code = jRoot.getInt("code");
                if (code == 200) {
                    AppPreferences.setAppToken(context, jRoot.getString("app_token"));
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean requestDataExport(Context context) {

        try {
            String email = UgsDBHelper.getSupervisorEmail(context);
            String id = UgsDBHelper.getSupervisorId(context);

            // Both the stored supervisor email and id must be non-empty; this is checked before
            // any network call.
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(id)) {
                return false;
            }

            JSONObject jUser = new JSONObject().put("email", email);
            JSONObject jExecutionDetails = new JSONObject().put("user", jUser);
            // Body shape: executionDetails holding user with the email, plus the type key set to
            // right_to_know, posted to the jobs URL built from the id.
            JSONObject jParams = new JSONObject().put("executionDetails", jExecutionDetails).put(MessageKeys.typeKey, "right_to_know");
            String response = executeRequestLogged(context, ServiceUrls.buildUserJobsUrl(context, id),
                    jParams.toString(), HttpMethod.POST);
            if (response != null) {
                JSONObject jRoot = new JSONObject(response);
                // Success means the body's code is 200; a failed request, a non-JSON body or a 401
                // gives a null response and so false.
                int code = jRoot.getInt("code");
                if (code == 200) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static String lastPathSegment(String fullUrl) {
        // Drops the query, then takes the text after the last slash: a/b/users?x=1 gives users,
        // and a/b/ gives b because split drops trailing empty strings. Only a string made entirely
        // of question marks splits into an empty array and returns null.
        String[] fullUrlSplit = fullUrl.split("\\?");
        if (fullUrlSplit.length > 0) {
            String[] urlSplit = fullUrlSplit[0].split("/");
            String lastSegment = urlSplit[urlSplit.length - 1];
            // Every call writes this info log, which is how logRequest reports requests when
            // verbose logging is off.
            TrackerLog.info("WebServiceJson", lastSegment);
            return lastSegment;
        }
        return null;
    }

    private static String buildErrorKey(JSONObject jRespObj, int statusCode) {
        // Starts with the status and appends an underscore and the data sub-code when present: 404
        // with sub-code 12 gives 404_12, and a body without data gives 404. Any error while
        // reading the sub-code is swallowed and the plain status kept.
        String errorKey = String.valueOf(statusCode);
        try {
            if (jRespObj.has(MessageKeys.dataKey)) {
                JSONObject subJData = jRespObj.getJSONObject(MessageKeys.dataKey);
                if (subJData.has(MessageKeys.subCodeKey)) {
                    errorKey = errorKey + "_" + String.valueOf(subJData.getInt(MessageKeys.subCodeKey));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorKey;
    }

    /**
     * Function to check for software update
     *
     * @param  context
     * @param id
     * @return Tracker info object
     */
    public static TrackerInfo fetchUserData(Context context, String id) {
        // Preset to 0; status and data are filled only on a 200 whose body has a data object,
        // otherwise TrackerInfo keeps its defaults and the real status stays only in
        // lastStatusCode.
        WebServiceJson.lastStatusCode.set(0);
        // The id selects the software-update status URL, and the GET sends no body.
        String swUpdateStatusUrl = ServiceUrls.buildSwUpdateStatusUrl(context, id);
        TrackerInfo trackerInfo = new TrackerInfo();
        JSONObject jAppData;
        String jsonResponse = executeRequestLogged(context, swUpdateStatusUrl, null,
                HttpMethod.GET);

        if (jsonResponse != null) {
            try {

                if (lastStatusCode.get() == 200) {
                    JSONObject jRoot = new JSONObject(jsonResponse);
                    jAppData = jRoot.getJSONObject("data");
                    if (jAppData != null) {
                        trackerInfo.setData(jAppData);
                    }
                    trackerInfo.setStatusCode(lastStatusCode.get());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return trackerInfo;
    }

    /**
     * Create family group and get subcode & status code
     *
     * @param reqUrl
     * @param jsonObj
     * @return Tracker info object
     */
    public static TrackerInfo postGroup(Context context, String reqUrl, JSONObject jsonObj) {

        String jsonResponse;
        // Preset so an absent response reports errorCode.
        WebServiceJson.lastStatusCode.set(errorCode);
        TrackerInfo trackerInfo = new TrackerInfo();
        try {

            String postBody = jsonObj.toString();
            jsonResponse = executeRequestLogged(context, reqUrl, postBody,
                    HttpMethod.POST);
            trackerInfo.setStatusCode(WebServiceJson.lastStatusCode.get());

            if (jsonResponse != null) {
                JSONObject jRoot = new JSONObject(jsonResponse);
                // group is mandatory in any returned body: its _id becomes the result id and the
                // whole group the data. A body without it, such as an error body, throws and
                // leaves only the status set.
                JSONObject jGroup = jRoot.getJSONObject("group");
                trackerInfo.setId(jGroup.getString("_id"));
                trackerInfo.setData(jGroup);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return trackerInfo;
    }

    /**
     * Log formatted request information
     *
     * @param url
     * @param body
     * @param statusCode
     * @param responseMessage
     * @param response
     */
    private static void logRequest(String url, String body, int statusCode,
                                   String responseMessage, String response) {

        if (verboseLogging) {
            TrackerLog.debug("WebServiceJson", "********************************************************************");
            TrackerLog.debug("WebServiceJson", "REQUEST URL   : " + url);
            TrackerLog.debug("WebServiceJson", "REQUEST BODY  : " + body);
            TrackerLog.debug("WebServiceJson", "RESPONSE CODE : " + statusCode);
            TrackerLog.debug("WebServiceJson", "RESPONSE MSG  : " + responseMessage);
            TrackerLog.debug("WebServiceJson", "RESPONSE BODY : " + response);
            TrackerLog.debug("WebServiceJson", "********************************************************************");
        } else {
            // The returned segment is ignored; the call is made for the log line that
            // lastPathSegment writes.
            lastPathSegment(url);
        }
    }

    public static void loadPhoto(Context mContext, String photoUrl) {
        // A null context or URL returns early with a debug log and starts no load.
        if (mContext == null || photoUrl == null) {
            TrackerLog.debug("WebServiceJson", "Glide : image load failed, context or photourl is null");
            return;
        }

        // The application context ties the load to the app lifecycle rather than to a screen.
        // preload fetches the image into Glide's cache without showing it, and GlideLoadListener
        // is told the outcome for this URL.
        RequestBuilder<Drawable> builder = Glide.with(mContext.getApplicationContext())
                .load(Uri.parse(photoUrl));
        builder.listener(new GlideLoadListener(photoUrl));
        builder.preload();
    }

    public static boolean uploadPhoto(final Context context, final String id, String imagePath) {
        try {
            // Returns false before any network work when the path or the id is null.
            if (imagePath == null || id == null) {
                return false;
            }
            String imageUrl = ServiceUrls.buildProfileUserUrl(context, id);

            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
            multipartBuilder.setType(MultipartBody.FORM);
            // The file goes into a multipart form part named objects, with the member id as its
            // file name and an image/png type, and is sent by PUT to the member's profile URL.
            multipartBuilder.addFormDataPart("objects",id,RequestBody.create(MediaType.parse("image/png"), new File(imagePath)));
            MultipartBody multipartBody = multipartBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(imageUrl);
            requestBuilder.put(multipartBody);
            Request request = requestBuilder.build();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(30L, TimeUnit.SECONDS);
            builder.readTimeout(2L, TimeUnit.MINUTES);
            builder.writeTimeout(2L, TimeUnit.MINUTES);
            OkHttpClient client = builder.build();

            Response response = client.newCall(request).execute();
            String uploadPhotoResponseStr = response.body().string();

            // Logged with a null request body; this method does not update lastStatusCode.
            logRequest(imageUrl, null, response.code(), response.message(),
                    uploadPhotoResponseStr);

            // Only a 200 with data photoUrl counts: the new URL is stored for the member, the
            // temporary image is deleted and the photo preloaded. Any other status, an I/O error
            // or a parse error returns false and keeps the temporary image.
            if (response.isSuccessful() && response.code() == 200) {
                JSONObject jsonResult = new JSONObject(uploadPhotoResponseStr);
                JSONObject data = jsonResult.getJSONObject(MessageKeys.dataKey);
                String photoUrl = data.getString("photoUrl");
                UgsDBHelper.updatePhotoUrl(context, id, photoUrl);
                ImageUtils.deleteTempImage(context);
                loadPhoto(context, photoUrl);
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * This method is used to fetch all members info on the devices.
     *
     * @param context
     * @param fetchUrl
     * @return Tracker info object
     */
    public static TrackerInfo fetchGroups(Context context, String fetchUrl) {

        String jsonResponse;
        WebServiceJson.lastStatusCode.set(errorCode);
        TrackerInfo trackerInfo = new TrackerInfo();
        try {
            jsonResponse = executeRequestLogged(context, fetchUrl, null,
                    HttpMethod.GET);
            trackerInfo.setStatusCode(WebServiceJson.lastStatusCode.get());
            if (jsonResponse != null) {
                JSONObject jRoot = new JSONObject(jsonResponse);
                // message is required. The whole response becomes the data only when it contains
                // groups, so null data means no group list was returned.
                String message = jRoot.getString("message");
                trackerInfo.setMessage(message);
                if (jRoot.has("groups")) {
                    trackerInfo.setData(jRoot);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return trackerInfo;
    }

    public static boolean requestDataDeletion(Context context) {

        try {
            String email = UgsDBHelper.getSupervisorEmail(context);
            String id = UgsDBHelper.getSupervisorId(context);

            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(id)) {
                return false;
            }

            JSONObject jUser = new JSONObject().put("email", email);
            // Body shape: executionDetails holds flags with isArchive false, the user's email,
            // entities containing all, and a time range whose to value is the current time in
            // milliseconds; the type key is right_to_delete.
            JSONObject jFlags = new JSONObject().put("isArchive", false);
            JSONArray jEntities = new JSONArray().put("all");
            JSONObject jTimeRange = new JSONObject().put("to", System.currentTimeMillis());
            JSONObject jExecutionDetails = new JSONObject()
                    .put(MessageKeys.flagsKey, jFlags)
                    .put("user", jUser)
                    .put("entities", jEntities)
                    .put("time", jTimeRange);
            JSONObject jParams = new JSONObject().put("executionDetails", jExecutionDetails).put(MessageKeys.typeKey, "right_to_delete");
            String response = executeRequestLogged(context, ServiceUrls.buildUserJobsUrl(context, id),
                    jParams.toString(), HttpMethod.POST);
            if (response != null) {
                JSONObject jRoot = new JSONObject(response);
                // As in requestDataExport, true needs a body code of 200; the HTTP status is not
                // compared directly.
                int code = jRoot.getInt("code");
                if (code == 200) {
                    return true;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static List<String> saveGroupMembers(Context context, JSONObject jGroup) {
        // Writes the group row, saves the group id as current, inserts one membership row per user
        // and returns the user ids in array order.
        List<String> groupMembers = new ArrayList<String>();
        try {

            ContentValues cvGroup = UgsDBHelper.toGroupValues(context, jGroup);
            // The current group id is saved before the group insert, so it changes even when a
            // later step throws.
            AppPreferences.setCurrentGroupId(context, jGroup.getString("_id"));
            context.getContentResolver().insert(UgsDBProvider.GROUPS_URI, cvGroup);
            String currentGroupId = jGroup.getString("_id");// current group

            if (jGroup.has("users")) {
                JSONArray jTrackers = jGroup.getJSONArray("users");
                int noTrackers = jTrackers.length();

                // A user without _id or type throws and ends the loop; rows inserted so far
                // remain, and the returned list holds only the ids added before the failure.
                for (int j = 0; j < noTrackers; j++) {
                    JSONObject jTracker = jTrackers.getJSONObject(j);
                    String trackerId = jTracker.getString("_id");
                    String trackerType = jTracker.getString("type");

                    ContentValues groupMemberValues = new ContentValues();
                    groupMemberValues.put("m_id", trackerId);
                    groupMemberValues.put("group_id", currentGroupId);
                    context.getContentResolver().insert(
                            UgsDBProvider.GROUP_MEMBERS_URI, groupMemberValues);
                    // Any watch among the users sets the app state to the add-watch-success value;
                    // other types leave the state unchanged.
                    if (trackerType.equals("watch")) {
                        AppPreferences.setAppStatus(context,
                                AppPreferences.AppState.STATE_ADD_WATCH_SUCCESS
                                        .ordinal());
                    }

                    groupMembers.add(trackerId);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return groupMembers;
    }

    /**
     * This method is used to fetch a member info on the devices.
     *
     * @param context
     * @param ugsToken
     * @param memberId
     * @return Tracker info object
     */
    public static TrackerInfo fetchMember(Context context, String ugsToken, String memberId) {

        // Preset to errorCode, and the result status starts there too. With a body, the status
        // becomes the body's code and user, when present, becomes the data.
        WebServiceJson.lastStatusCode.set(errorCode);
        TrackerInfo trackerInfo = new TrackerInfo();
        String url = ServiceUrls.buildUserDetailsUrl(context, memberId);
        trackerInfo.setStatusCode(WebServiceJson.lastStatusCode.get());
        try {
            String jsonResponse = executeRequestLogged(context, url, null,
                    HttpMethod.GET);
            if (jsonResponse != null) {
                JSONObject jRoot = new JSONObject(jsonResponse);
                int status = jRoot.getInt("code");
                trackerInfo.setStatusCode(status);
                if (jRoot.has("user")) {
                    trackerInfo.setData(jRoot.getJSONObject("user"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return trackerInfo;
    }

    /**
     * Register the device's SNS endpoint
     *
     * @param context
     * @return return true or false
     */
    public static boolean registerSnsEndpoint(Context context) {

        AppPreferences.getCurrentUsrToken(context);
        String serviceUrl = ServiceUrls.buildSnsEndpointUrl(context);
        JSONObject jUgsToken = new JSONObject();
        try {
            JSONObject jDevice = new JSONObject();
            // The device entry carries the stored push token as its id, with fixed type and
            // platform values.
            jDevice.put("id", AppPreferences.getFcmToken(context));
            jDevice.put("type", "mobile");
            jDevice.put("platform", "android");

            jUgsToken.put("device", jDevice);
            jUgsToken.put("applicationName", "YOUR_FCM_APPLICATION_NAME");
            String response = executeRequestLogged(context, serviceUrl, jUgsToken.toString(), HttpMethod.POST);

            if (response != null) {
                JSONObject jRoot = new JSONObject(response);
                int code = jRoot.getInt("code");
                // A body code of 200 must contain snsEndpoint with an arn; that value is saved in
                // preferences and true returned. A missing entry throws and returns false.
                if (code == 200) {
                    JSONObject jSnSendpoint = jRoot.getJSONObject("snsEndpoint");
                    String arn = jSnSendpoint.getString("arn");
                    TrackerLog.debug("SmartTracker", "arn From fetch arn method-" + arn);
                    if (arn != null) {
                        AppPreferences.setArnKey(context, arn);
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * This method is used to fetch members, add trackers to arn and update
     * the members in db
     *
     * @param context
     * @return map of added and removed trackers, or null if nothing changed
     */
    public static HashMap<String, List<String>> syncGroupTrackers(Context context) {
        HashMap<String, List<String>> groupedTrackers = null;
        try {

            // Work happens only when the group GET gave a JSON body with status 200 and at least
            // one group; otherwise the method returns null, as it also does when the local and
            // remote member sets already match.
            String responseStr = executeRequestLogged(context, ServiceUrls.buildGroupUrl(context), null, HttpMethod.GET);

            if (responseStr != null && 200 == lastStatusCode.get()) {

                JSONObject jFamilyGroup = new JSONObject(responseStr);
                if (jFamilyGroup.has("groups")) {
                    JSONArray jGroups = jFamilyGroup.getJSONArray("groups");
                    if (jGroups.length() > 0) {
                        // Local ids are read before saveGroupMembers inserts the remote membership
                        // rows, so this list holds the state from before this sync.
                        String[] localMembers = UgsDBHelper.getMemberIdsByGroup(context, AppPreferences.getCurrentGroupId(context));
                        List<String> localMembersList = new ArrayList<>();
                        if (localMembers != null && localMembers.length > 0) {
                            localMembersList.addAll(Arrays.asList(localMembers));
                        }

                        JSONObject jGroup = jGroups.getJSONObject(0);
                        // saveGroupMembers also stores the first group as the current group and
                        // writes its membership rows.
                        List<String> remoteMembersList = saveGroupMembers(context, jGroup);

                        // members known both locally and remotely
                        List<String> updateCachedMembers = new ArrayList<>();

                        // Collects ids present on both sides; contains on a list makes this
                        // quadratic in the member count.
                        for (String id : localMembersList) {
                            if (remoteMembersList.contains(id)) {
                                updateCachedMembers.add(id);
                            }
                        }

                        if (updateCachedMembers.size() > 0) {
                            // users must exist here, since a non-empty intersection means
                            // saveGroupMembers found members in it. Members on both sides get
                            // name, photo URL (empty when absent) and phone refreshed; name and
                            // phone are required.
                            JSONArray jUsers = jGroup.getJSONArray("users");
                            for (int i = 0; i < jUsers.length(); i++) {
                                JSONObject jUser = jUsers.getJSONObject(i);
                                String id = jUser.getString("_id");

                                if (updateCachedMembers.contains(id)) {
                                    String where = "m_id=?";
                                    String[] selectionArgs = {id};
                                    ContentValues cvMember = new ContentValues();
                                    cvMember.put("m_name", jUser.getString("name"));
                                    cvMember.put("m_photo_url", jUser.optString("photo_url", ""));
                                    cvMember.put("m_phone", jUser.getString("phone"));
                                    context.getContentResolver().update(
                                            UgsDBProvider.MEMBERS_URI,
                                            cvMember, where, selectionArgs);
                                }
                            }
                        }

                        // Removing the shared ids leaves only new remote members and stale local
                        // ones. Example: local A, B, C and remote B, C, D share B and C, so the
                        // map gets addTracker with D and removeTracker with A.
                        for (String id : updateCachedMembers) {
                            localMembersList.remove(id);
                            remoteMembersList.remove(id);
                        }

                        if (remoteMembersList.size() == 0 && localMembersList.size() == 0) {
                            return null;
                        }

                        groupedTrackers = new HashMap<>();
                        if (remoteMembersList.size() > 0) {
                            groupedTrackers.put("addTracker", remoteMembersList);
                            for (String tracker : remoteMembersList) {
                                // Each new member's data is downloaded with the supervisor token,
                                // one call per member; each success sets the add-watch-success
                                // state.
                                boolean result = SyncManager.getInstance().downloadUserData(context, UgsDBHelper.getSupervisorToken(context), tracker);
                                if (result) {
                                    AppPreferences.setAppStatus(context, AppPreferences.AppState.STATE_ADD_WATCH_SUCCESS.ordinal());
                                }
                            }
                        }

                        if (localMembersList.size() > 0) {
                            groupedTrackers.put("removeTracker", localMembersList);
                            // Stale local members are deleted from the database and are also
                            // listed under removeTracker in the returned map.
                            for (String id : localMembersList) {
                                UgsDBHelper.deleteMember(context, id);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return groupedTrackers;
    }

    /**
     * Register watch service
     *
     * @param context
     * @param macAddNoColon
     * @param regUrl
     * @param jNick
     * @return Tracker info object
     */
    public static TrackerInfo registerWatch(Context context, String macAddNoColon, String regUrl, JSONObject jNick) {
        TrackerInfo trackerInfo = new TrackerInfo();
        String jsonResponse;

        // A null nickname object is replaced by a new one; otherwise the caller's object gains
        // mac, type and password entries, the password being the same MAC value.
        if (jNick == null) {
            jNick = new JSONObject();
        }

        try {
            jNick.put("mac", macAddNoColon);
            jNick.put("type", "watch");
            jNick.put("password", macAddNoColon);

            jsonResponse = executeRequestLogged(context, regUrl, jNick.toString(),
                    HttpMethod.POST);

            trackerInfo.setStatusCode(WebServiceJson.lastStatusCode.get());

            if (jsonResponse != null) {
                JSONObject jRoot = new JSONObject(jsonResponse);

                // The result status is the body's code, and the sub-code comes from the user
                // object rather than a data block.
                int responseCode = jRoot.getInt("code");
                trackerInfo.setStatusCode(responseCode);
                if (jRoot.has("user")) {
                    JSONObject jdata = jRoot.getJSONObject("user");
                    if (jdata.has(MessageKeys.subCodeKey)) {
                        int subCode = jdata.getInt(MessageKeys.subCodeKey);
                        trackerInfo.setSubCode(subCode);
                    } else {
                        trackerInfo.setSubCode(defaultId);
                    }
                } else {
                    trackerInfo.setSubCode(defaultId);
                }

                // Both 200 and 409 are read as an account result: user with _id and parentid, and
                // ugs_token, are then required, and a missing one throws leaving the earlier
                // fields set.
                if (200 == responseCode || 409 == responseCode) {
                    JSONObject jUser = jRoot.getJSONObject("user");
                    trackerInfo.setData(jUser);
                    String tracherId = jUser.getString("_id");
                    trackerInfo.setId(tracherId);
                    String parentId = jUser.getString("parentid");
                    trackerInfo.setParentId(parentId);
                    String ugsToken = jRoot.getString("ugs_token");
                    trackerInfo.setUgsToken(ugsToken);
                } else {
                    return trackerInfo;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return trackerInfo;
    }

    /**
     * Post message
     *
     * @param context
     * @param serviceUrl
     * @param jsonObj
     * @return Tracker info object
     */
    public static TrackerInfo postMessage(Context context, String serviceUrl, JSONObject jsonObj) {
        TrackerInfo trackerInfo = new TrackerInfo();
        // Preset so an absent response reports errorCode; a body without message throws after the
        // status was copied.
        WebServiceJson.lastStatusCode.set(errorCode);
        try {
            String postBody = jsonObj.toString();
            String jsonResponse = executeRequestLogged(context, serviceUrl,
                    postBody, HttpMethod.POST);
            trackerInfo.setStatusCode(WebServiceJson.lastStatusCode.get());

            if (jsonResponse != null) {
                JSONObject jRoot = new JSONObject(jsonResponse);
                String message = jRoot.getString("message");
                trackerInfo.setMessage(message);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return trackerInfo;
    }


    /**
     * Upload a message file
     *
     * @param context
     * @param memberId
     * @return Tracker info object
     */
    public static TrackerInfo uploadFile(Context context, String memberId, File file, String mimeType) {
        TrackerInfo trackerInfo = new TrackerInfo();
        OkHttpClient client;
        // Returns null only for a missing file or member id; every other path returns a
        // TrackerInfo.
        if (file == null || memberId == null) {
            return null;
        }
        String imageUrl = ServiceUrls.buildUserMessagesUrl(context, memberId);

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        // The part named objects uses the file's own name and the caller's MIME type and is posted
        // to the member's messages URL.
        multipartBuilder.addFormDataPart("objects",file.getName(),RequestBody.create(MediaType.parse(mimeType), file));
        MultipartBody multipartBody = multipartBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(imageUrl);
        requestBuilder.post(multipartBody);
        Request request = requestBuilder.build();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30L, TimeUnit.SECONDS);
        builder.readTimeout(2L, TimeUnit.MINUTES);
        builder.writeTimeout(2L, TimeUnit.MINUTES);
        client = builder.build();

        try {
            Response response = client.newCall(request).execute();
            String messageResp = response.body().string();
            // The status comes straight from the response; lastStatusCode is left alone.
            trackerInfo.setStatusCode(response.code());

            if (response != null) {
                // message, data fileId and data messageFileUrl are read in that order; a missing
                // one throws, skipping logRequest and leaving the later fields unset.
                JSONObject jRoot = new JSONObject(messageResp);
                String message = jRoot.getString("message");
                trackerInfo.setMessage(message);
                String fileId = jRoot.getJSONObject(MessageKeys.dataKey).getString("fileId");
                trackerInfo.setFileId(fileId);
                String fileUrl = jRoot.getJSONObject(MessageKeys.dataKey).getString("messageFileUrl");
                trackerInfo.setUrl(fileUrl);
            }
            logRequest(imageUrl, request.toString(), response.code(), response.message(),
                    messageResp);
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return trackerInfo;
    }


    /**
     * Save with PUT or POST and keep the returned data
     *
     * @param context
     * @param url
     * @param jsonObject
     * @param isSaveWatch
     * @return return tracker info
     */
    public static TrackerInfo saveJsonResult(Context context, String url, JSONObject jsonObject, boolean isSaveWatch) {
        String jsonResponse;
        TrackerInfo trackerInfo = new TrackerInfo();
        // isSaveWatch picks PUT, otherwise POST, to the same URL with the same body.
        if (!isSaveWatch) {
            jsonResponse = executeRequestLogged(context, url, jsonObject
                    .toString(), HttpMethod.POST);
        } else {
            jsonResponse = executeRequestLogged(context, url, jsonObject
                    .toString(), HttpMethod.PUT);
        }
        if (jsonResponse != null) {
            try {
                JSONObject jRoot = new JSONObject(jsonResponse);
                // The result status is the body's code; only 200 stores data. A body that fails to
                // parse or lacks code gives 500, and a null response leaves TrackerInfo's default
                // status.
                int code = jRoot.getInt("code");
                trackerInfo.setStatusCode(code);
                // 200 is ok for save, check the code
                if (code == 200) {
                    JSONObject jData = jRoot.getJSONObject(MessageKeys.dataKey);
                    trackerInfo.setData(jData);
                }
            } catch (JSONException e) {
                trackerInfo.setStatusCode(500);
                e.printStackTrace();
            }

        }
        return trackerInfo;
    }

    /**
     * This method is implemented for delete method.
     *
     * @param context
     * @param serviceUrl
     * @return Tracker info object
     */
    public static TrackerInfo deleteAndParse(Context context, String serviceUrl) {
        String jsonResponse;
        // Preset to 0. A 200 with a "message" fills message, data and status; any other answer
        // carries its status only, which the caller checks for 403.
        WebServiceJson.lastStatusCode.set(0);
        TrackerInfo trackerInfo = new TrackerInfo();
        jsonResponse = executeRequestLogged(context, serviceUrl, null,
                HttpMethod.DELETE);

        if (jsonResponse != null) {
            try {
                JSONObject jRoot = new JSONObject(jsonResponse);
                if (lastStatusCode.get() == 200) {
                    // On a 200, message is required; without it JSONException leaves the result's
                    // status unset.
                    String message = jRoot.getString("message");
                    trackerInfo.setMessage(message);
                    trackerInfo.setData(jRoot);
                    trackerInfo.setStatusCode(lastStatusCode.get());
                } else {
                    trackerInfo.setStatusCode(lastStatusCode.get());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return trackerInfo;
    }

    /**
     * build the device state model
     *
     * @param serviceUrl
     * @param jShadow
     * @return Shadow info
     */
    public static DeviceInfo buildDeviceState(String serviceUrl, JSONObject jShadow) {
        DeviceInfo trackerState = new DeviceInfo(serviceUrl);
        if (jShadow != null) {
            try {
                // rsw and dsw are optional and become empty strings when absent; sts is required,
                // and without it the method returns null.
                trackerState.setReportedSw(jShadow.optString("rsw"));
                trackerState.setDesiredSw(jShadow.optString("dsw"));
                trackerState.setStatus(jShadow.getString("sts"));
                // The timestamp is the local clock at parse time, not a value taken from the
                // shadow.
                trackerState.setTimestamp(System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        }
        return trackerState;
    }

    /**
     * Post desires shadow version
     *
     * @param context
     * @param jsonObj
     * @param url
     * @param trackerId
     * @return request status
     */
    public static JSONObject postDesiredVersion(Context context, JSONObject jsonObj, String url, String trackerId) {
        String response;
        // POSTs the caller's object. On a body code of 200 the data desired version is stored for
        // trackerId and data returned; any other code, a failed request or a missing field returns
        // null, and a missing field leaves the database unchanged.
        response = executeRequestLogged(context, url, jsonObj
                .toString(), HttpMethod.POST);

        if (response != null) {
            try {
                JSONObject jRoot = new JSONObject(response);
                int code = jRoot.getInt("code");
                if (code == 200) {
                    JSONObject jData = jRoot.getJSONObject(MessageKeys.dataKey);
                    JSONObject jShadowState = jData.getJSONObject("desired");
                    String updateVersion = jShadowState.getString("version");
                    UgsDBHelper.updateDesiredVersion(context, trackerId, updateVersion);
                    return jData;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return null;
    }

    /**
     * Delete desired shadow setting and store the new desired version
     *
     * @param context
     * @return request status
     */
    public static boolean deleteShadowVersion(Context context, String id, String version) {
        String response;
        // The DELETE targets the device settings URL built from id, and true requires a body code
        // of 200 with data desired present; any failure returns false with the database unchanged.
        String url = ServiceUrls.buildDeviceSettingsUrl(context, id);
        response = executeRequestLogged(context, url, null,
                HttpMethod.DELETE);

        if (response != null) {
            try {
                JSONObject jRoot = new JSONObject(response);
                int code = jRoot.getInt("code");
                if (code == 200) {
                    JSONObject jData = jRoot.getJSONObject(MessageKeys.dataKey);
                    JSONObject jShadowState = jData.getJSONObject("desired");
                    String deleteVersion = jShadowState.getString("version");
                    // The stored version comes from the response's desired block. The version
                    // argument is not used.
                    UgsDBHelper.updateDesiredVersion(context, id, deleteVersion);
                    return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return false;
    }

}

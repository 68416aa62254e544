package com.welrerio.bwcompanion.tracker.testing;

import static org.junit.Assert.fail;

import android.content.Context;

import com.welrerio.warecommgr.storage.CommPreferences;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * Tests' side of the stand-in server (stubs/server): points the app at it through the stored
 * server host, and makes the test-only calls (/test/...) that read what the server "mailed" or
 * mark what only a test may mark.
 */
public final class Backend {

    private Backend() {
    }

    /** host:port of the stub server, given by scripts/test.sh. */
    public static String host() {
        String host = System.getProperty("stub.host");
        if (host == null) {
            fail("stub.host not set: run the tests through scripts/test.sh");
        }
        return host;
    }

    /** The app's setting that names its server: this machine's stub server. */
    public static void pointAt(Context context) {
        CommPreferences.setCurrentServer(context, host());
    }

    public static JSONObject get(String path) throws Exception {
        return call("GET", path, null);
    }

    public static JSONObject post(String path, JSONObject body) throws Exception {
        return call("POST", path, body);
    }

    public static void reset() throws Exception {
        post("/test/reset", new JSONObject());
    }

    /** The last e-mail code the server sent to that address. */
    public static String emailCode(String email) throws Exception {
        return get("/test/emails/last?email=" + URLEncoder.encode(email, "UTF-8"))
                .getJSONObject("data").getString("code");
    }

    /** Marks a watch's IMEI and phone subscribed with the carrier: only a test may do this. */
    public static void subscribe(String imei, String phone) throws Exception {
        post("/test/subscriptions", new JSONObject().put("imi", imei).put("ptn", phone));
    }

    private static JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + host() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        in.close();
        if (code >= 400) {
            fail(method + " " + path + " -> " + code + " " + bytes);
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /**
     * Runs the main looper (and with it what background tasks post back) until the condition
     * holds, or fails after 60 seconds.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.shadowMainLooper().idle();
    }
}

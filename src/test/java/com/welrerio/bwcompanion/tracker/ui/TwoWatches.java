package com.welrerio.bwcompanion.tracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;

import app.connection.ServiceUrls;
import app.connection.WebServiceJson;
import app.core.wearable.device.model.UserInfo;
import app.core.wearable.device.state.AppPreferences;

import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.eventhistory.EventHistoryManager;
import com.welrerio.bwcompanion.tracker.testing.Backend;
import com.welrerio.bwcompanion.tracker.testing.FreshProcess;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * A parent with two enrolled watches, set up as the user does it: the account is made on the
 * server, the login's call signs in, each watch goes through the enrolment screens (typed IMEI and
 * phone on the scan screen, with the carrier subscription marked by the test, then the add-watch
 * form), and {@link #logIn} signs in on the login screen, which opens the tracker view.
 */
final class TwoWatches {
    final String email;
    final String firstId, secondId;
    final String firstPhone, secondPhone;

    private TwoWatches(String email, String firstId, String firstPhone, String secondId, String secondPhone) {
        this.email = email;
        this.firstId = firstId;
        this.firstPhone = firstPhone;
        this.secondId = secondId;
        this.secondPhone = secondPhone;
    }

    static TwoWatches enrol(Context context) throws Exception {
        FreshProcess.start((Application) context.getApplicationContext());
        Backend.pointAt(context);
        // The map the user picks in the settings: AMap 2D draws without Google Play services.
        AppPreferences.setDefaultMapView(context, "amap");
        long n = System.nanoTime();
        String email = "home" + n + "@example.com";
        Backend.post("/ugs/api/users/tokens", new JSONObject().put("email", email).put("type", "registration"));
        Backend.post("/ugs/api/users/register", new JSONObject().put("email", email).put("name", "Pat")
                .put("phone", "5550100").put("password", "secret123")
                .put("token", new JSONObject().put("value", Backend.emailCode(email))));
        assertEquals("login", 200, WebServiceJson.registerUser(context, ServiceUrls.buildLoginUrl(context),
                new JSONObject().put("email", email).put("password", "secret123").put("type", "supervisor"))
                .getStatusCode());
        String firstPhone = "555" + String.format("%07d", n % 10000000);
        String secondPhone = "556" + String.format("%07d", n % 10000000);
        shadowOf((Application) context.getApplicationContext()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        String first = enrol(context, "Kim", String.format("%015d", n % 1000000000000000L), firstPhone);
        String second = enrol(context, "Lee", String.format("%015d", (n + 1) % 1000000000000000L), secondPhone);
        return new TwoWatches(email, first, firstPhone, second, secondPhone);
    }

    /**
     * Logs in on the login screen and returns the screen it opens (the tracker view), once the
     * login's background work has loaded the events of the watches that reported a location.
     */
    Intent logIn(Context context, String... located) {
        EmailLoginActivity login = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        ((SprintEditText) login.findViewById(R.id.user_name)).editText.setText(email);
        ((SprintEditText) login.findViewById(R.id.login_pwd_editText)).editText.setText("secret123");
        login.loginUser(null);
        Backend.await("logged in", login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(TrackerViewActivity.class.getName(), next.getComponent().getClassName());
        Backend.await("the app token", () -> AppPreferences.getAppToken(context) != null);
        for (String id : located) {
            Backend.await("events loaded", () -> EventHistoryManager.getInstance().getLatestEvent(context, id) != null);
        }
        return next;
    }

    /**
     * Lets the screens' background tasks still queued finish and post back here, so none of them
     * reaches into the next test's app.
     */
    static void settle() {
        boolean[] done = new boolean[1];
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done[0] = true;
            }
        }.execute();
        Backend.await("background tasks", () -> done[0]);
    }

    /** Enrols one watch through the scan and add-watch screens; returns its member id. */
    private static String enrol(Context context, String name, String imei, String phone) throws Exception {
        Backend.subscribe(imei, phone);
        QRCodeScanActivity scan = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        ((EditText) scan.findViewById(R.id.qr_manual_imei)).setText(imei);
        ((EditText) scan.findViewById(R.id.qr_manual_phone)).setText(phone);
        scan.findViewById(R.id.submit_qr_code).performClick();
        Backend.await("subscription checked", scan::isFinishing);
        Intent addIntent = shadowOf(scan).getNextStartedActivity();
        assertNotNull("add-watch form opened", addIntent);

        int before = UgsDBHelper.getWatches(context).size();
        AddWatchActivity add = Robolectric.buildActivity(AddWatchActivity.class, addIntent).setup().get();
        ((EditText) add.findViewById(R.id.child_name)).setText(name);
        add.addWatch(null);
        Backend.await("watch added", add::isFinishing);
        assertEquals(before + 1, UgsDBHelper.getWatches(context).size());
        for (UserInfo w : UgsDBHelper.getWatches(context)) {
            if (name.equals(w.getName())) return w.getId();
        }
        throw new AssertionError("no stored watch named " + name);
    }
}

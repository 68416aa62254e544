/*
 * Robolectric tests of enrolling a watch, run against the stub server: a parent with no watch, the
 * watch setup screen, the scanner, the add-watch form, the success screen and then the tracker
 * view. Each hand-off is checked the same way: the test reads the intent the screen started,
 * asserts which activity it targets, and builds that activity from the intent to carry on.
 * Backend.subscribe marks an IMEI and phone pair as subscribed with the carrier, and it has to be
 * called before submitting; a pair that was never marked gets the refusal dialog instead. The
 * static helpers hold the shared steps (logging in without a watch, fresh IMEI and phone values,
 * opening the scanner, typing and submitting, and finding snackbar text), and the tests combine
 * them in this order.
 */
package com.welrerio.bwcompanion.tracker.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;
import app.core.wearable.device.model.UserInfo;
import app.core.wearable.device.state.AppPreferences;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.testing.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Enrolling a watch: watch setup, the scanner's typed IMEI + phone (checked with the carrier on the
 * stub server), naming the watch, the success screen and the tracker view.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchEnrolmentTest {
    /**
     * Typed as Application so shadowOf gives access to granting and denying permissions.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * A parent registered on the stub server and logged in through the app's own login call (the
     * account has no watch), the camera allowed; returns the parent's id.
     */
    static String logInWithoutAWatch(Application context) throws Exception {
        // Points the app at the stub server before any call, because registration and login both
        // go to it.
        Backend.pointAt(context);
        String email = AccountScreens.registeredParent("Secret-123");
        // Logs in through the app's own login call rather than the login screen, so the supervisor
        // id read back below is the one that call stored.
        TrackerInfo login = WebServiceJson.registerUser(context, ServiceUrls.buildLoginUrl(context),
                new JSONObject().put("email", email).put("password", "Secret-123").put("type", "supervisor"));
        assertEquals("login", 200, login.getStatusCode());
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        return UgsDBHelper.getSupervisorId(context);
    }

    static String imei() {
        // Adds nanoTime modulo 10^13 to 350000000000000, which always gives 15 digits starting
        // with 35. For example, a remainder of 4567890123456 gives 354567890123456. Calls made at
        // different times yield different values, so a pair marked in one test is not met again in
        // another.
        return String.valueOf(350000000000000L + System.nanoTime() % 10000000000000L);
    }

    static String phone() {
        // Produces "555" followed by seven zero-padded digits; for example, a remainder of 1234
        // gives "5550001234".
        return "555" + String.format("%07d", System.nanoTime() % 10000000L);
    }

    /** Watch setup's add button, as the user presses it: the scanner opens. */
    static QRCodeScanActivity openScanner() {
        WatchSetupActivity setup = Robolectric.buildActivity(WatchSetupActivity.class).setup().get();
        setup.findViewById(R.id.add_watch_button).performClick();
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(QRCodeScanActivity.class.getName(), next.getComponent().getClassName());
        // Watch setup finishes once it has opened the scanner, so Back does not return to it.
        assertTrue(setup.isFinishing());
        return Robolectric.buildActivity(QRCodeScanActivity.class, next).setup().get();
    }

    /** Swipes the sheet up, types the IMEI and phone and submits. */
    static void typeAndSubmit(QRCodeScanActivity scanner, String imei, String phone) {
        // Swiping up reveals the typed-entry sheet; the submit button has to be enabled once both
        // fields are filled, or the click would do nothing.
        scanner.findViewById(R.id.swipeUpAction).performClick();
        ((EditText) scanner.findViewById(R.id.qr_manual_imei)).setText(imei);
        ((EditText) scanner.findViewById(R.id.qr_manual_phone)).setText(phone);
        assertTrue(scanner.findViewById(R.id.submit_qr_code).isEnabled());
        scanner.findViewById(R.id.submit_qr_code).performClick();
    }

    /** Typed entry of a pair the test marked subscribed: the scanner's intent for the add-watch form. */
    static Intent checkedPair(String imei, String phone) throws Exception {
        // The pair is marked before submitting, so the stub carrier check accepts it.
        Backend.subscribe(imei, phone);
        QRCodeScanActivity scanner = openScanner();
        typeAndSubmit(scanner, imei, phone);
        // The scanner finishes only after the carrier check has answered.
        Backend.await("subscription checked", scanner::isFinishing);
        Intent next = shadowOf(scanner).getNextStartedActivity();
        assertEquals(AddWatchActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The text of the snackbar shown in this layout, or null. */
    static String snackbarText(View layout) {
        // Searches depth-first and returns the first view with Material's snackbar text id, taking
        // children in index order; it returns null when the tree holds no snackbar.
        if (layout.getId() == com.google.android.material.R.id.snackbar_text) {
            return ((TextView) layout).getText().toString();
        }
        if (layout instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) layout).getChildCount(); i++) {
                String text = snackbarText(((ViewGroup) layout).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /** The processor the scanner gave its barcode detector, which the detector hands each frame's codes. */
    @SuppressWarnings("unchecked")
    private static Detector.Processor<Barcode> processorOf(Detector<Barcode> detector) throws Exception {
        // Takes, through reflection, the first field declared on Detector whose type is Processor.
        // It throws AssertionError if no such field exists.
        for (Field field : Detector.class.getDeclaredFields()) {
            if (field.getType() == Detector.Processor.class) {
                field.setAccessible(true);
                return (Detector.Processor<Barcode>) field.get(detector);
            }
        }
        throw new AssertionError("no processor field");
    }

    private static Detector.Detections<Barcode> detected(String rawValue) {
        // Builds a single QR code with the given raw value and wraps it in a Detections object, in
        // the form the detector hands each frame's codes to its processor.
        Barcode code = new Barcode();
        code.format = Barcode.QR_CODE;
        code.rawValue = rawValue;
        SparseArray<Barcode> codes = new SparseArray<>();
        codes.put(0, code);
        return new Detector.Detections<>(codes, new Frame.Metadata(), true);
    }

    @Test
    public void aLoggedInUserWithNoWatchLandsOnWatchSetup() throws Exception {
        String email = AccountScreens.registeredParent("Secret-123");
        EmailLoginActivity login = AccountScreens.loginScreen();
        AccountScreens.type(login.findViewById(R.id.user_name), email);
        AccountScreens.type(login.findViewById(R.id.login_pwd_editText), "Secret-123");
        AccountScreens.tap(login, R.string.uial_login_button);
        assertEquals(WatchSetupActivity.class.getName(), AccountScreens.next(login).getComponent().getClassName());

        // Opened again later, the app goes back to watch setup while no watch is added.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(WatchSetupActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void watchSetupOpensTheScannerOnlyOnlineAndWithTheCamera() throws Exception {
        logInWithoutAWatch(context);
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA);
        WatchSetupActivity setup = Robolectric.buildActivity(WatchSetupActivity.class).setup().get();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // The current network info is kept so it can be restored after the offline attempt.
        NetworkInfo online = connectivity.getActiveNetworkInfo();

        shadowOf(connectivity).setActiveNetworkInfo(null);
        setup.findViewById(R.id.add_watch_button).performClick();
        // Idles the looper so the snackbar's posted display has run before its text is read.
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.no_internet), snackbarText(setup.findViewById(R.id.myCoordinatorLayout)));
        // Offline, the button stops before asking for the camera, so no permission request is
        // recorded.
        assertNull(shadowOf(setup).getLastRequestedPermission());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        setup.findViewById(R.id.add_watch_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(setup).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        // Taking the prompt off the queue here lets the later null check see only what the app
        // itself started.
        shadowOf(setup).getNextStartedActivity(); // the system's permission prompt
        setup.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(context.getString(R.string.missing_required_permission), ShadowToast.getTextOfLatestToast());
        // A denied camera gives a toast and no scanner.
        assertNull(shadowOf(setup).getNextStartedActivity());

        setup.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Answering the same request with a grant opens the scanner.
        assertEquals(QRCodeScanActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void aSubscribedImeiAndPhoneEnrolTheWatchAndReachTheTrackerView() throws Exception {
        String parentId = logInWithoutAWatch(context);
        String imei = imei(), phone = phone();
        Intent addIntent = checkedPair(imei, phone);
        AddWatchActivity add = Robolectric.buildActivity(AddWatchActivity.class, addIntent).setup().get();
        // The form shows the phone that was typed on the scanner and suggests "Child 1" as the
        // default name.
        assertEquals(phone, ((TextView) add.findViewById(R.id.child_number)).getText().toString());
        assertEquals("Child 1", ((EditText) add.findViewById(R.id.child_name)).getText().toString());
        ((EditText) add.findViewById(R.id.child_name)).setText("Sam");
        ((EditText) add.findViewById(R.id.nick_name)).setText("Mum");
        AccountScreens.tap(add, R.string.uial_add_watch_button);
        Backend.await("watch added", add::isFinishing);
        Intent successIntent = shadowOf(add).getNextStartedActivity();
        assertEquals(AddWatchSuccessActivity.class.getName(), successIntent.getComponent().getClassName());

        ArrayList<UserInfo> watches = UgsDBHelper.getWatches(context);
        // The local database holds exactly the one watch, and its device id matches the wearableId
        // extra the form gave the success screen.
        assertEquals(1, watches.size());
        UserInfo watch = watches.get(0);
        assertEquals("Sam", watch.getName());
        assertEquals(successIntent.getStringExtra("wearableId"), watch.getDeviceid());
        // Reads the member back from the server to check that the IMEI was stored as mac, the
        // nickname under metaprofile and the parent link.
        JSONObject member = WebServiceJson.fetchMember(context, null, watch.getId()).getData();
        assertEquals(imei, member.getString("mac"));
        assertEquals("Mum", member.getJSONObject("metaprofile").getString("nick_name"));
        assertEquals(parentId, member.getString("parentid"));
        // Checks the first group the server returns; the user list is searched as a JSON string
        // for the watch's id.
        JSONObject group = WebServiceJson.fetchGroups(context, ServiceUrls.buildGroupUrl(context)).getData()
                .getJSONArray("groups").getJSONObject(0);
        assertTrue(group.getJSONArray("users").toString().contains(watch.getId()));

        AddWatchSuccessActivity success = Robolectric.buildActivity(AddWatchSuccessActivity.class, successIntent).setup().get();
        assertEquals(context.getString(R.string.add_watch_error_200_0),
                ((TextView) success.findViewById(R.id.success_login_info_text)).getText().toString());
        // Idles two seconds of main-looper time so the success screen's delayed switch to the
        // tracker view runs.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Intent tracker = shadowOf(success).getNextStartedActivity();
        assertEquals(TrackerViewActivity.class.getName(), tracker.getComponent().getClassName());
        assertEquals(AppPreferences.AppState.STATE_ADD_WATCH_SUCCESS.ordinal(), AppPreferences.getAppStatus(context));
        TrackerViewActivity home = Robolectric.buildActivity(TrackerViewActivity.class, tracker).setup().get();
        // The tracker view loads in the background; the wait ends once it shows a tile keyed by
        // the new watch's id.
        Backend.await("the watch's tile", () -> TrackerViewActivityTest.tiles(home).containsKey(watch.getId()));
    }

    @Test
    public void aScannedQrCodeOfTheCheckedFormatIsCheckedWithTheCarrierLikeTypedEntry() throws Exception {
        logInWithoutAWatch(context);
        String imei = imei(), phone = phone();
        Backend.subscribe(imei, phone);
        QRCodeScanActivity scanner = openScanner();
        // Takes the processor straight from the scanner's detector, so detections can be fed in
        // without a camera.
        Detector.Processor<Barcode> processor = processorOf(scanner.barcodeDetector);

        // A code of another kind is not taken: the scanner keeps scanning.
        processor.receiveDetections(detected("https://example.com/" + imei));
        ShadowLooper.idleMainLooper();
        // The same processor still being set shows that the scanner kept scanning after a code of
        // another kind.
        assertSame(processor, processorOf(scanner.barcodeDetector));
        assertNull(shadowOf(scanner).getNextStartedActivity());

        // For a code of this form, the extras below show type "WATCH", model "WATCHMEGO" and mac
        // "<imei>$<phone>". The carrier check then runs as it does for typed entry, which is why
        // the pair was marked first.
        processor.receiveDetections(detected("UGSSCANNER_WATCH_WATCHMEGO_" + imei + "$" + phone));
        Backend.await("subscription checked", scanner::isFinishing);
        Intent add = shadowOf(scanner).getNextStartedActivity();
        assertEquals(AddWatchActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("WATCH", add.getStringExtra("type"));
        assertEquals("WATCHMEGO", add.getStringExtra("model"));
        assertEquals(imei + "$" + phone, add.getStringExtra("mac"));
    }

    @Test
    public void anUnsubscribedPairGetsTheDialogAndReturnsToWatchSetup() throws Exception {
        logInWithoutAWatch(context);
        QRCodeScanActivity scanner = openScanner();
        typeAndSubmit(scanner, imei(), phone());
        String refused = context.getString(R.string.subscription_failed_message);
        // The wait compares the latest alert's message rather than only checking for a dialog,
        // since an earlier dialog may already be the latest one when the refusal arrives.
        Backend.await("refusal shown", () -> refused.equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(scanner).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so the button's handler has started watch setup and finished the
        // scanner before those are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(WatchSetupActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void anInvalidPhoneNumberIsRefusedByTheScreen() throws Exception {
        logInWithoutAWatch(context);
        QRCodeScanActivity scanner = openScanner();
        // This machine has no Play services: the scanner says so, and typed entry stays usable.
        AlertDialog playServices = ShadowAlertDialog.getLatestAlertDialog();
        // "12-34" does not pass the screen's phone check, so the error is set on the field before
        // any request is made.
        typeAndSubmit(scanner, imei(), "12-34");
        EditText phoneInput = scanner.findViewById(R.id.qr_manual_phone);
        assertEquals(context.getString(R.string.kids_contact_invalid_number_alert), phoneInput.getError().toString());
        ShadowLooper.idleMainLooper();
        // No subscription check started: no progress dialog, no next screen.
        assertSame(playServices, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(scanner).getNextStartedActivity());
    }
}

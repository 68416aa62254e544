/*
 * Robolectric tests of the add-watch form, run against the stub server and checked both in the
 * app's database (UgsDBHelper) and in the server's member record (WebServiceJson.fetchMember).
 * Each test first sets up a parent account, either through WatchEnrolmentTest.logInWithoutAWatch
 * or WatchAccount.register. It then builds AddWatchActivity from the intent
 * WatchEnrolmentTest.checkedPair gives for an IMEI and phone, and sends the form through submit.
 * The photo test feeds the picker's and cropper's results back by hand. The copy test points the
 * stored server at an unreachable port and back to see the retry path.
 */
package com.welrerio.bwcompanion.tracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;
import app.core.wearable.device.model.UserInfo;

import com.sprint.watchmego.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.testing.Backend;
import com.welrerio.bwcompanion.tracker.testing.WatchAccount;
import com.welrerio.warecommgr.storage.CommPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The add-watch form after the carrier check: the watch's photo, copying another watch's settings
 * on the success screen, and the form's refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class AddWatchActivityTest {
    /**
     * The test's Application, used as the Context for every app call and as the target of granted
     * permissions.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /** Presses the form's add button and waits for the add task's answer. */
    private static void submit(AddWatchActivity add) {
        // Taps the view labelled with this string, as a user would, instead of calling the
        // activity's handler.
        AccountScreens.tap(add, R.string.uial_add_watch_button);
        // Backend.await runs the main looper, so the add task can post its answer back. Finishing
        // means the watch was added, and a snackbar means a refusal. The wait fails after 60
        // seconds if neither shows.
        Backend.await("add task done", () -> add.isFinishing() || snackbarText(add) != null);
    }

    private static String snackbarText(AddWatchActivity add) {
        // submit treats any non-null result here as a refusal having been shown.
        return WatchEnrolmentTest.snackbarText(add.findViewById(R.id.CoordinatorLayout));
    }

    /** The button with this text under the group (the cropper stand-in's have no ids). */
    static Button button(ViewGroup group, String text) {
        // Searches depth-first and returns the first match in child order, or null if none
        // matches. contentEquals compares the exact text, case included, unlike
        // AccountScreens.labelled, which ignores case.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                Button found = button((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * NATIVE graphics makes Bitmap encoding, decoding and pixel reads real, so the uploaded
     * image's size and colour can be measured.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aChosenPhotoIsCroppedSquareAndUploadedWithTheWatch() throws Exception {
        WatchEnrolmentTest.logInWithoutAWatch(context);
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AddWatchActivity add = Robolectric.buildActivity(AddWatchActivity.class,
                WatchEnrolmentTest.checkedPair(WatchEnrolmentTest.imei(), WatchEnrolmentTest.phone())).setup().get();

        // A 300x200 solid green PNG in the cache dir stands as the picture the user picks.
        File picture = new File(context.getCacheDir(), "picked.png");
        Bitmap wide = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.rgb(20, 160, 90));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        wide.compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(picture.toPath(), png.toByteArray());
        // Tapping the photo starts the picker for result with request code 200; its result carries
        // the file's URI.
        add.findViewById(R.id.profile_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(200, pick.requestCode);
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // Once it has a picture, the form starts the cropper with request code 203. The real
        // CropImageActivity is built from that intent.
        ShadowActivity.IntentForResult crop = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // Lets the cropper load the image before Crop is pressed.
        ShadowLooper.idleMainLooper();
        button((ViewGroup) cropper.findViewById(android.R.id.content), "Crop").performClick();
        assertTrue(cropper.isFinishing());
        // Hands the cropper's own result code and intent back to the form, as the system would.
        shadowOf(add).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        submit(add);
        assertTrue(add.isFinishing());
        // get(0) works because the account had no watch before this one was added.
        UserInfo watch = UgsDBHelper.getWatches(context).get(0);
        // The server's photo_url must be the one the app stored for the watch.
        String photoUrl = WebServiceJson.fetchMember(context, null, watch.getId()).getData().getString("photo_url");
        assertEquals(photoUrl, watch.getPhotoUrl());
        Bitmap uploaded;
        try (InputStream in = new URL(photoUrl).openStream()) {
            uploaded = BitmapFactory.decodeStream(in);
        }
        // A square image shorter than the 200-pixel source shows the picture was cropped and
        // scaled before upload.
        assertEquals(uploaded.getWidth(), uploaded.getHeight());
        assertTrue(uploaded.getHeight() < 200);
        // The int arguments widen to the double overload, so the packed colours may differ by at
        // most 0x30303. That allows, for example, a pixel 3 higher in each of red, green and blue.
        assertEquals(Color.rgb(20, 160, 90), uploaded.getPixel(uploaded.getWidth() / 2, uploaded.getHeight() / 2), 0x30303);
    }

    @Test
    public void aSecondWatchGetsTheFirstWatchsScheduleAndSafeZonesCopied() throws Exception {
        // register leaves the app logged out. The first watch's settings are saved on the server
        // first, so the later login brings them into the app.
        WatchAccount account = WatchAccount.register(context);
        TrackerInfo saved = WebServiceJson.updateResource(context, ServiceUrls.buildDeviceSettingsUrl(context, account.deviceId),
                new JSONObject().put("desired", new JSONObject().put("locPubInt", 300).put("locPubStart", "07:00")
                        .put("safezones", new JSONArray().put(new JSONObject().put("lat", 40.7).put("lng", -74.0)
                                .put("radius", 150).put("type", "school").put("title", "School").put("address", "1 Main St")))));
        assertEquals(200, saved.getCode());
        account.login(context);
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);

        AddWatchActivity add = Robolectric.buildActivity(AddWatchActivity.class,
                WatchEnrolmentTest.checkedPair(WatchEnrolmentTest.imei(), WatchEnrolmentTest.phone())).setup().get();
        // With one watch already on the account, the form fills in "Child 2" as the default name.
        assertEquals("Child 2", ((EditText) add.findViewById(R.id.child_name)).getText().toString());
        submit(add);
        Intent successIntent = shadowOf(add).getNextStartedActivity();
        // The success screen's intent carries the new watch's device id under wearableId.
        String newDeviceId = successIntent.getStringExtra("wearableId");

        AddWatchSuccessActivity success = Robolectric.buildActivity(AddWatchSuccessActivity.class, successIntent).setup().get();
        // Lets the success screen's delayed steps run, after which it offers to copy settings from
        // the first watch, "Kid".
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, success.findViewById(R.id.login_image).getVisibility());
        assertTrue(success.importMessageText.isShown());
        assertEquals(context.getString(R.string.import_message, "Kid"), success.importMessageText.getText().toString());

        // The server can't be reached: the copy fails and the dialog offers a retry.
        CommPreferences.setCurrentServer(context, "localhost:1");
        // With the stored server set to localhost:1, the copy request cannot connect.
        success.importWatchButton.performClick();
        Backend.await("copy failed", () -> success.failImage.isShown());
        assertEquals(context.getString(R.string.import_fail_message), success.importMessageText.getText().toString());
        assertEquals(context.getString(R.string.import_error), success.waitText.getText().toString());
        assertTrue(success.importRetryButton.isShown());
        assertFalse(success.isFinishing());

        // Restores the stub server before the retry, so the second attempt reaches it.
        Backend.pointAt(context);
        success.importRetryButton.performClick();
        Backend.await("settings copied", success::isFinishing);
        assertEquals(context.getString(R.string.import_message, "Kid"), success.importMessageText.getText().toString());
        // After a successful copy, the success screen finishes and opens TrackerViewActivity.
        assertEquals(TrackerViewActivity.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());

        UserInfo second = null;
        // Picks the new watch out of the local list by the device id from the success intent.
        for (UserInfo watch : UgsDBHelper.getWatches(context)) {
            if (newDeviceId.equals(watch.getDeviceid())) {
                second = watch;
            }
        }
        assertNotNull(second);
        // The server's copy of the settings must hold the first watch's interval, start time and
        // single safe zone.
        JSONObject settings = WebServiceJson.fetchMember(context, null, second.getId()).getData().getJSONObject("settings");
        JSONObject desired = settings.getJSONObject("desired");
        assertEquals(300, desired.getInt("locPubInt"));
        assertEquals("07:00", desired.getString("locPubStart"));
        JSONArray zones = desired.getJSONArray("safezones");
        assertEquals(1, zones.length());
        assertEquals("School", zones.getJSONObject(0).getString("title"));
        // The copied safe zone must also be stored locally under the new device id.
        assertEquals(1, UgsDBHelper.getSafeZones(context, newDeviceId).size());
    }

    @Test
    public void aBlankNameOrAWatchAlreadyOnAnAccountIsRefused() throws Exception {
        WatchEnrolmentTest.logInWithoutAWatch(context);
        Intent addIntent = WatchEnrolmentTest.checkedPair(WatchEnrolmentTest.imei(), WatchEnrolmentTest.phone());

        // A blank name: the form's own check, nothing sent.
        AddWatchActivity add = Robolectric.buildActivity(AddWatchActivity.class, addIntent).setup().get();
        EditText name = add.findViewById(R.id.child_name);
        // A single space counts as blank: the form sets error_empty on the field when tapped.
        name.setText(" ");
        AccountScreens.tap(add, R.string.uial_add_watch_button);
        assertEquals(context.getString(R.string.error_empty), name.getError().toString());
        // Idling lets anything the tap posted run, and the database still holds no watch.
        ShadowLooper.idleMainLooper();
        assertTrue(UgsDBHelper.getWatches(context).isEmpty());
        name.setText("Sam");
        submit(add);
        assertTrue(add.isFinishing());

        // The same watch again, on the same account.
        AddWatchActivity again = Robolectric.buildActivity(AddWatchActivity.class, addIntent).setup().get();
        // The same intent, so the same IMEI and phone, on the same account: the server refuses and
        // no second watch is stored.
        submit(again);
        assertFalse(again.isFinishing());
        assertEquals(context.getString(R.string.msg_multi_device_added_same_acc), snackbarText(again));
        assertEquals(1, UgsDBHelper.getWatches(context).size());

        // A watch another parent has already added.
        String imei = WatchEnrolmentTest.imei(), phone = WatchEnrolmentTest.phone();
        // A second parent adds a fresh IMEI and phone directly on the server, using the IMEI as
        // the watch's password.
        String otherEmail = AccountScreens.registeredParent("Other-123");
        String otherToken = Backend.post("/ugs/api/users/login", new JSONObject().put("email", otherEmail)
                .put("password", "Other-123").put("type", "supervisor")).getString("ugs_token");
        Backend.post("/accounts/api/user/addwearable?ugs_token=" + otherToken, new JSONObject().put("mac", imei)
                .put("name", "Jo").put("phone", phone).put("type", "watch").put("password", imei));
        AddWatchActivity taken = Robolectric.buildActivity(AddWatchActivity.class,
                WatchEnrolmentTest.checkedPair(imei, phone)).setup().get();
        // Adding that watch from the first account shows add_watch_error_409_2, and the local
        // watch count stays at one.
        submit(taken);
        assertFalse(taken.isFinishing());
        assertEquals(context.getString(R.string.add_watch_error_409_2), snackbarText(taken));
        assertEquals(1, UgsDBHelper.getWatches(context).size());
    }
}

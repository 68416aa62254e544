/*
 * Robolectric tests of the profile screen, run against the stub server behind Backend. Each test
 * creates an account with WatchAccount.create and then reaches the screen through the settings'
 * profile entry with open(), which returns only once the loading dialog has closed. After driving
 * the screen, a test reads the stored profile back from the server with serverProfile, so the
 * assertions do not depend on what the screen claims. The photo test also plays the system's part
 * by hand: the permission answer, the picked file and the cropper's result are each passed back to
 * the screen in turn.
 */
package com.welrerio.bwcompanion.tracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import app.connection.TrackerInfo;
import app.connection.WebServiceJson;

import com.sprint.watchmego.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.welrerio.bwcompanion.tracker.testing.Backend;
import com.welrerio.bwcompanion.tracker.testing.WatchAccount;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {
    /**
     * The application context, used for the member fetch, for the token lookup and as the cache
     * directory for the test picture.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Opened from the settings' profile entry; waits for its download from the server. */
    private UserProfileActivity open() {
        // Builds the settings screen with an explicit intent and taps its entry by preference key,
        // so the profile screen is opened with exactly the intent the settings would start.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(context, SettingsActivity.class)).setup().get();
        SettingsActivityTest.tap(settings, "pref_key_user_profile");
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, next).setup().get();
        // The profile's download shows a loading dialog; the wait ends when the latest dialog
        // exists and is no longer showing. If no dialog has been shown yet, the latest is null and
        // the wait keeps polling.
        Backend.await("profile loaded", () -> {
            Dialog loading = ShadowDialog.getLatestDialog();
            return loading != null && !loading.isShowing();
        });
        return profile;
    }

    /**
     * Reads the current text of the field with this id; a view of another type there throws
     * ClassCastException.
     */
    private static String text(UserProfileActivity profile, int id) {
        return ((EditText) profile.findViewById(id)).getText().toString();
    }

    /**
     * Fetches the supervisor's member record with the stored token and fails the test unless the
     * returned code is 200; the data object holds fields such as name, phone and photo_url.
     */
    private JSONObject serverProfile(WatchAccount account) throws Exception {
        TrackerInfo me = WebServiceJson.fetchMember(context, WatchAccount.token(context), account.supervisorId);
        assertEquals(200, me.getCode());
        return me.getData();
    }

    @Test
    public void anEditedNameAndPhoneAreSavedOnTheServerAndShownAgainOnTheNextOpening() throws Exception {
        WatchAccount account = WatchAccount.create(context);
        UserProfileActivity profile = open();
        assertEquals(account.email, text(profile, R.id.email_editText));
        assertEquals("Parent", text(profile, R.id.name_editText));
        // With nothing changed yet, the save button starts disabled.
        assertFalse(profile.findViewById(R.id.update_profile_button).isEnabled());

        ((EditText) profile.findViewById(R.id.name_editText)).setText("Robin Parent");
        ((EditText) profile.findViewById(R.id.phone_editText)).setText("+1 555-0199");
        profile.findViewById(R.id.update_profile_button).performClick();
        // The screen finishes only after its save call returns, so finishing marks the save as
        // done.
        Backend.await("profile saved", profile::isFinishing);

        JSONObject saved = serverProfile(account);
        assertEquals("Robin Parent", saved.getString("name"));
        assertEquals("+1 555-0199", saved.getString("phone"));

        // A second opening downloads the profile again, so these values show what the server kept
        // rather than what the first screen still held.
        UserProfileActivity again = open();
        assertEquals("Robin Parent", text(again, R.id.name_editText));
        assertEquals("+1 555-0199", text(again, R.id.phone_editText));
        assertFalse(again.findViewById(R.id.update_profile_button).isEnabled());
    }

    @Test
    public void anInvalidPhoneOrAnEmptyNameIsRefusedWithoutCallingTheServer() throws Exception {
        WatchAccount account = WatchAccount.create(context);
        UserProfileActivity profile = open();
        EditText name = profile.findViewById(R.id.name_editText);
        EditText phone = profile.findViewById(R.id.phone_editText);

        phone.setText("12ab");
        profile.findViewById(R.id.update_profile_button).performClick();
        // getError returns a CharSequence that may be null; String.valueOf turns null into "null",
        // so a missing error fails the comparison instead of throwing.
        assertEquals(profile.getString(R.string.error_mobile), String.valueOf(phone.getError()));
        assertNull(name.getError());

        name.setText("");
        // "555" holds only digits, but it is still refused as a mobile number, as the check below
        // shows.
        phone.setText("555");
        profile.findViewById(R.id.update_profile_button).performClick();
        assertEquals(profile.getString(R.string.error_empty), String.valueOf(name.getError()));
        assertEquals(profile.getString(R.string.error_mobile), String.valueOf(phone.getError()));

        // The screen staying open, together with the unchanged server values below, shows that
        // neither refused attempt reached the server.
        assertFalse(profile.isFinishing());
        JSONObject unchanged = serverProfile(account);
        assertEquals("Parent", unchanged.getString("name"));
        assertEquals("5550001111", unchanged.getString("phone"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewPhotoIsAskedForWithTheMissingPermissionsCroppedAndUploadedWithTheProfile() throws Exception {
        WatchAccount account = WatchAccount.create(context);
        // The camera is granted in advance, so the request asserted below lists only the storage
        // permission that is still missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        UserProfileActivity profile = open();

        profile.findViewById(R.id.profile_image).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        assertEquals(2011, asked.requestCode);
        assertEquals(1, asked.requestedPermissions.length);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric shows no prompt, so the test grants the permission and then delivers the
        // result to the screen itself, with the same request code the screen used.
        profile.onRequestPermissionsResult(2011, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        // A 300 by 200 PNG filled with one colour is written to the cache, so the pick result can
        // point at a real file whose content can be recognised after the upload.
        File picture = new File(context.getCacheDir(), "me.png");
        Bitmap wide = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.rgb(200, 40, 90));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        wide.compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(picture.toPath(), png.toByteArray());
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(200, pick.requestCode);
        // Hands the file's URI back as the picker's result data, which leads the screen to start
        // the cropper.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // Idles the main looper so the cropper's queued work finishes before its Crop button is
        // looked up by its label and pressed.
        ShadowLooper.idleMainLooper();
        AddWatchActivityTest.button((ViewGroup) cropper.findViewById(android.R.id.content), "Crop").performClick();
        // Passes the cropper's own result code and intent back to the profile, as the system would
        // on return.
        shadowOf(profile).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The new photo alone enables saving, even though no text field was changed.
        assertTrue(profile.findViewById(R.id.update_profile_button).isEnabled());
        profile.findViewById(R.id.update_profile_button).performClick();
        Backend.await("profile saved", profile::isFinishing);
        String photoUrl = serverProfile(account).getString("photo_url");
        Bitmap uploaded;
        try (InputStream in = new URL(photoUrl).openStream()) {
            uploaded = BitmapFactory.decodeStream(in);
        }
        // Equal width and height show that the 300 by 200 picture was cropped to a square before
        // upload.
        assertEquals(uploaded.getWidth(), uploaded.getHeight());
        // JUnit's three-argument assertEquals compares the packed colour ints as doubles within a
        // fixed tolerance, so the centre pixel only has to be close to the fill colour after
        // encoding and upload.
        assertEquals(Color.rgb(200, 40, 90), uploaded.getPixel(uploaded.getWidth() / 2, uploaded.getHeight() / 2), 0x30303);
    }
}

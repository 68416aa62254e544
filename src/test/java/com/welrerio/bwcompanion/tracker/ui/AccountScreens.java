package com.welrerio.bwcompanion.tracker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welrerio.bwcompanion.tracker.testing.Backend;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the account-screen tests share: opening screens, typing, reading what they show. */
final class AccountScreens {

    private AccountScreens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The login screen as MainActivity opens it on a fresh install, once the user allowed its permissions. */
    static EmailLoginActivity loginScreen() {
        Backend.pointAt(app());
        EmailLoginActivity screen = open(EmailLoginActivity.class, new Intent(app(), EmailLoginActivity.class));
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        if (asked != null) { // not yet allowed in this run
            shadowOf(screen).getNextStartedActivity(); // the system's permission prompt
            shadowOf(app()).grantPermissions(asked.requestedPermissions);
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[asked.requestedPermissions.length]);
            Backend.await("the screen to settle", () -> true);
        }
        return screen;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Backend.await("the screen to settle", () -> true);
        return activity;
    }

    /** Types into a plain field or a SprintEditText's own field. */
    static void type(View field, String text) {
        EditText edit = field instanceof SprintEditText ? ((SprintEditText) field).editText : (EditText) field;
        edit.requestFocus();
        edit.setText(text);
    }

    /** Taps the view that shows this label, as the user does. */
    static void tap(Activity activity, int label) {
        View view = labelled(activity.getWindow().getDecorView(), activity.getString(label));
        assertNotNull("no view labelled " + activity.getString(label), view);
        view.performClick();
    }

    private static View labelled(View view, String label) {
        if (view instanceof TextView && label.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = labelled(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen the activity starts next, once its tasks are done. */
    static Intent next(Activity activity) {
        Intent[] next = new Intent[1];
        Backend.await("the next screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits until the screen shows a snackbar with this text (an earlier one may still be leaving). */
    static void assertSnackbar(Activity activity, String expected) {
        List<String> shown = new ArrayList<>();
        long end = System.currentTimeMillis() + 60000;
        while (!shown.contains(expected)) {
            if (System.currentTimeMillis() > end) {
                assertEquals("snackbar", expected, String.join(" | ", shown));
            }
            Backend.await("the screen to settle", () -> true);
            shown.clear();
            collect(activity.getWindow().getDecorView(), shown);
        }
    }

    private static void collect(View view, List<String> shown) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            shown.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }

    /** Lets the screen's delayed messages fall due (the splash screen waits a second). */
    static void passSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A parent registered on the stub server with the e-mail code it issued; returns the e-mail. */
    static String registeredParent(String password) throws Exception {
        String email = "parent" + System.nanoTime() + "@example.com";
        Backend.post("/ugs/api/users/tokens", new JSONObject().put("email", email).put("type", "registration"));
        JSONObject made = Backend.post("/ugs/api/users/register", new JSONObject().put("email", email)
                .put("type", "supervisor").put("name", "Pat").put("phone", "5550100").put("password", password)
                .put("token", new JSONObject().put("value", Backend.emailCode(email))));
        assertNotNull(made.getJSONObject("user").getString("_id"));
        return email;
    }
}

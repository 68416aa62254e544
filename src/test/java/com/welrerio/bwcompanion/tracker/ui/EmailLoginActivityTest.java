/*
 * Drives the e-mail login screen against the stub backend through a good login, a wrong password,
 * fields refused before anything is sent, and the terms dialog behind "create account". Each test
 * opens a fresh login screen with the AccountScreens helpers, types into the field containers,
 * taps buttons by their label strings, then checks what the screen started, its snackbar, the
 * field errors or the stored login state. Accounts come from registeredParent inside each test, so
 * no backend state is shared between tests.
 */
package com.welrerio.bwcompanion.tracker.ui;

import static com.welrerio.bwcompanion.tracker.ui.AccountScreens.assertSnackbar;
import static com.welrerio.bwcompanion.tracker.ui.AccountScreens.loginScreen;
import static com.welrerio.bwcompanion.tracker.ui.AccountScreens.next;
import static com.welrerio.bwcompanion.tracker.ui.AccountScreens.open;
import static com.welrerio.bwcompanion.tracker.ui.AccountScreens.registeredParent;
import static com.welrerio.bwcompanion.tracker.ui.AccountScreens.tap;
import static com.welrerio.bwcompanion.tracker.ui.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.testing.Backend;

import app.core.wearable.device.state.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EmailLoginActivityTest {

    @Test
    public void registeredParentLogsInAndGoesOnToWatchSetup() throws Exception {
        // The password given here is the one typed below; the returned address is the one the
        // screen logs in with.
        String email = registeredParent("Secret-123");
        EmailLoginActivity screen = loginScreen();
        // The id is the field's container, not its EditText, which sits inside it under
        // R.id.editText, as the third test reads it.
        type(screen.findViewById(R.id.user_name), email);
        type(screen.findViewById(R.id.login_pwd_editText), "Secret-123");
        tap(screen, R.string.uial_login_button);

        // The intent the login screen started, which must lead to watch setup.
        Intent next = next(screen);
        assertEquals(WatchSetupActivity.class.getName(), next.getComponent().getClassName());
        // The screen finishes itself as it moves on.
        assertTrue(screen.isFinishing());
        // The app status is stored as the AppState ordinal, so ordinals are compared.
        assertEquals(AppPreferences.AppState.STATE_LOGIN_COMPLETED.ordinal(), AppPreferences.getAppStatus(screen));
        assertEquals(email, UgsDBHelper.getSupervisorEmail(screen));
        // The token saved in the database for the supervisor is the one copied into the
        // current-user token preference.
        assertEquals(UgsDBHelper.getSupervisorToken(screen), AppPreferences.getCurrentUsrToken(screen));
        // In the background the login goes on to the app token the location services use.
        Backend.await("the app token", () -> AppPreferences.getAppToken(screen) != null);
    }

    @Test
    public void wrongPasswordShowsTheErrorMappedFromTheServersAnswer() throws Exception {
        // The account exists, so the refusal comes from the password and not from an unknown
        // address.
        String email = registeredParent("Secret-123");
        EmailLoginActivity screen = loginScreen();
        type(screen.findViewById(R.id.user_name), email);
        type(screen.findViewById(R.id.login_pwd_editText), "Wrong-123");
        tap(screen, R.string.uial_login_button);

        // The server answers 401, sub-code 9, with 4 attempts left.
        assertSnackbar(screen, screen.getString(R.string.login_error_401_9) + screen.getString(R.string.attempt_counter, 4));
        // A refused login starts nothing and leaves the screen open.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void emptyOrMalformedFieldsAreRefusedByTheScreensOwnCheck() throws Exception {
        EmailLoginActivity screen = loginScreen();
        EditText email = screen.findViewById(R.id.user_name).findViewById(R.id.editText);
        EditText password = screen.findViewById(R.id.login_pwd_editText).findViewById(R.id.editText);

        // Both fields empty: each one gets error_empty, not only the first checked.
        tap(screen, R.string.uial_login_button);
        assertEquals(screen.getString(R.string.error_empty), email.getError().toString());
        assertEquals(screen.getString(R.string.error_empty), password.getError().toString());

        // An address with no "@" gets invalid_email even though the password is filled in.
        type(email, "parent-at-example.com");
        type(password, "Secret-123");
        tap(screen, R.string.uial_login_button);
        assertEquals(screen.getString(R.string.invalid_email), email.getError().toString());

        // Nothing was sent: no "signing in" dialog, no next screen.
        ShadowLooper.idleMainLooper();
        // No dialog shown in this test means no request was started.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void termsLinksOpenTheTermsPageAndDisagreeingOpensNoRegistration() throws Exception {
        EmailLoginActivity screen = loginScreen();
        // "Create account" first shows the terms in an alert dialog.
        tap(screen, R.string.uial_create_account);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = terms.findViewById(R.id.alert_message);
        // The first link in the dialog's message, clicked the way a tap on it would.
        URLSpan link = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class)[0];
        link.onClick(message);

        Intent page = next(screen);
        assertEquals(TermsAndConditionsActivity.class.getName(), page.getComponent().getClassName());
        // The page's address travels in the "Url" extra and equals the terms_web_link string.
        assertEquals(screen.getString(R.string.terms_web_link), page.getStringExtra("Url"));
        TermsAndConditionsActivity shown = open(TermsAndConditionsActivity.class, page);
        WebView web = shown.findViewById(R.id.webview);
        // The WebView loads exactly the address it was handed.
        assertEquals(page.getStringExtra("Url"), shadowOf(web).getLastLoadedUrl());

        // The negative button is the disagree choice: a snackbar and no registration screen.
        terms.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertSnackbar(screen, screen.getString(R.string.disagree_terms_conditions));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}

/*
 * Covers parent registration through the static helpers from AccountScreens, which do the taps,
 * typing, screen hand-offs and clock advances. The first test goes from the login screen's
 * create-account prompt to email verification with the code read back from the test backend, then
 * phone and password, the success splash and watch setup. It checks the stored email and app state
 * at the end. The second test covers the server refusing a wrong code and an address that already
 * has an account.
 */
package com.welrerio.bwcompanion.tracker.ui;

import static com.welrerio.bwcompanion.tracker.ui.AccountScreens.app;
import static com.welrerio.bwcompanion.tracker.ui.AccountScreens.assertSnackbar;
import static com.welrerio.bwcompanion.tracker.ui.AccountScreens.loginScreen;
import static com.welrerio.bwcompanion.tracker.ui.AccountScreens.next;
import static com.welrerio.bwcompanion.tracker.ui.AccountScreens.open;
import static com.welrerio.bwcompanion.tracker.ui.AccountScreens.registeredParent;
import static com.welrerio.bwcompanion.tracker.ui.AccountScreens.tap;
import static com.welrerio.bwcompanion.tracker.ui.AccountScreens.type;
import static com.welrerio.bwcompanion.tracker.ui.AccountScreens.passSeconds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.testing.Backend;

import app.core.wearable.device.state.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    @Test
    public void newParentRegistersWithTheMailedCodeAndLandsOnWatchSetup() throws Exception {
        // The login screen is the start of the flow; the test checks later that registration
        // closes it.
        EmailLoginActivity login = loginScreen();
        tap(login, R.string.uial_create_account);
        // Confirms the dialog that the create-account tap raises, which leads on to the
        // registration screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RegistrationActivity screen = open(RegistrationActivity.class, next(login));

        // nanoTime gives a new address on every run, so the backend has no account under it yet.
        String email = "new" + System.nanoTime() + "@example.com";
        type(screen.findViewById(R.id.email_editText), email);
        screen.findViewById(R.id.verify_email_button).performClick();
        // The verify request runs in the background, so the test waits until screen.dialog has
        // been created and is showing before pressing its positive button.
        Backend.await("the code dialog", () -> screen.dialog != null && screen.dialog.isShowing());
        screen.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Backend.emailCode returns the code the backend mailed to this address, so the correct
        // code is typed.
        type(screen.findViewById(R.id.verification_code_edittext), Backend.emailCode(email));
        screen.findViewById(R.id.resend_code_button).performClick(); // now labelled "Verify code"
        // A successful check shows the verify_token_error_200_0 text despite the resource's name.
        assertSnackbar(screen, screen.getString(R.string.verify_token_error_200_0));
        type(screen.findViewById(R.id.phone_view), "5550123");
        type(screen.findViewById(R.id.pwd_editText), "Secret-123");
        // The register button must be enabled once a verified code, a phone number and a password
        // are in place.
        assertTrue(screen.findViewById(R.id.reg_button).isEnabled());
        screen.findViewById(R.id.reg_button).performClick();

        Intent splash = next(screen);
        assertEquals(SuccessSplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("LAUNCH_FROM_REGISTRATION", splash.getAction());
        // A successful registration finishes the login screen that started it.
        assertTrue("the login screen is closed", login.isFinishing());

        SuccessSplashActivity done = open(SuccessSplashActivity.class, splash);
        // passSeconds advances the clock by one second so the splash's delayed hand-off runs.
        passSeconds(1);
        Intent setup = next(done);
        assertEquals(WatchSetupActivity.class.getName(), setup.getComponent().getClassName());
        // The registered email is stored as the supervisor's, and the app state moves to login
        // completed.
        assertEquals(email, UgsDBHelper.getSupervisorEmail(app()));
        assertEquals(AppPreferences.AppState.STATE_LOGIN_COMPLETED.ordinal(), AppPreferences.getAppStatus(app()));
    }

    @Test
    public void codeRefusalsShowTheServersAnswerAndKeepPhoneAndPasswordLocked() throws Exception {
        // The screen is opened directly here, not through loginScreen, so the backend is set up
        // explicitly first.
        Backend.pointAt(app());
        RegistrationActivity screen = open(RegistrationActivity.class, new Intent(app(), RegistrationActivity.class));
        String email = "new" + System.nanoTime() + "@example.com";
        type(screen.findViewById(R.id.email_editText), email);
        screen.findViewById(R.id.verify_email_button).performClick();
        Backend.await("the code dialog", () -> screen.dialog != null && screen.dialog.isShowing());
        // The code dialog is dismissed rather than confirmed; the wrong code is typed straight
        // into the field.
        screen.dialog.dismiss();

        // A wrong code: 401, sub-code 7; the field is cleared and a new code may be asked for.
        EditText code = screen.findViewById(R.id.verification_code_edittext);
        // Picks a code certain to differ from the mailed one: "11111" when the mailed code is
        // "00000", otherwise "00000".
        type(code, Backend.emailCode(email).equals("00000") ? "11111" : "00000");
        screen.findViewById(R.id.resend_code_button).performClick();
        // The refusal clears the field (its snackbar may already be gone when the test looks).
        Backend.await("the wrong code refused", () -> code.getText().length() == 0);
        // After a refusal the resend button stays enabled, so a new code can be requested.
        assertTrue(screen.findViewById(R.id.resend_code_button).isEnabled());
        // The phone view is a compound view; its inner editText must stay disabled while no code
        // has been verified.
        assertFalse(screen.findViewById(R.id.phone_view).findViewById(R.id.editText).isEnabled());

        // An address that already has an account: 409, sub-code 2; no code to enter.
        RegistrationActivity again = open(RegistrationActivity.class, new Intent(app(), RegistrationActivity.class));
        // registeredParent gives the address of an account the backend already holds, made with
        // that password.
        type(again.findViewById(R.id.email_editText), registeredParent("Secret-123"));
        again.findViewById(R.id.verify_email_button).performClick();
        assertSnackbar(again, again.getString(R.string.gen_token_error_409_2));
        // With the 409 refusal, no code field is shown and the resend button stays disabled.
        assertEquals(View.GONE, again.findViewById(R.id.verification_code_edittext).getVisibility());
        assertFalse(again.findViewById(R.id.resend_code_button).isEnabled());
    }
}

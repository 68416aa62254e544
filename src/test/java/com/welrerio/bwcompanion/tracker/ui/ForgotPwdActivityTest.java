/*
 * Tests the password reset that starts from "Forgot password?" on the login screen, against the
 * stub backend. resetScreenFor types the address, moves focus so the forgot button is enabled,
 * taps it and opens the reset screen from the intent it started. fill types one character of the
 * code into each of the five boxes, both passwords, and presses reset. Backend.emailCode gives the
 * code the backend holds for the address, so a test can type it or deliberately type another.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.sprint.watchmego.R;
import com.welrerio.bwcompanion.tracker.testing.Backend;

import app.core.wearable.device.state.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgotPwdActivityTest {

    /**
     * Five boxes, so any code passed to fill needs at least five characters or substring throws.
     */
    private static final int[] CODE_BOXES = {R.id.verify_code_one, R.id.verify_code_two, R.id.verify_code_three,
            R.id.verify_code_four, R.id.verify_code_five};

    /** The login screen with the e-mail typed, moved on to the reset screen by "Forgot password?". */
    private static ForgotPwdActivity resetScreenFor(String email) {
        EmailLoginActivity login = loginScreen();
        type(login.findViewById(R.id.user_name), email);
        type(login.findViewById(R.id.login_pwd_editText), ""); // leaving the e-mail field checks it
        // The forgot button is checked enabled before it is tapped.
        assertTrue(login.findViewById(R.id.forgot_pwd_button).isEnabled());
        tap(login, R.string.uial_forgot_password);
        Intent reset = next(login);
        // The address reaches the reset screen in the "email" extra.
        assertEquals(email, reset.getStringExtra("email"));
        return open(ForgotPwdActivity.class, reset);
    }

    private static void fill(ForgotPwdActivity screen, String code, String password, String again) {
        for (int i = 0; i < CODE_BOXES.length; i++) {
            // For "12345", box one gets "1" and box five gets "5".
            type(screen.findViewById(CODE_BOXES[i]), code.substring(i, i + 1));
        }
        type(screen.findViewById(R.id.new_pwd_edit_text), password);
        type(screen.findViewById(R.id.reenter_pwd_edit_text), again);
        // The reset button is clicked by id, not through tap by label.
        screen.findViewById(R.id.reset_pwd_button).performClick();
    }

    @Test
    public void forgotPasswordSetsANewPasswordThatThenLogsIn() throws Exception {
        String email = registeredParent("Secret-123");
        ForgotPwdActivity screen = resetScreenFor(email);
        // The real code and two matching passwords make the reset succeed.
        fill(screen, Backend.emailCode(email), "Newer-456", "Newer-456");

        Intent splash = next(screen);
        assertEquals(SuccessSplashActivity.class.getName(), splash.getComponent().getClassName());
        // This action tells the splash screen it came from a password reset.
        assertEquals("LAUNCH_FROM_FORGOT_PASSWORD", splash.getAction());
        SuccessSplashActivity done = open(SuccessSplashActivity.class, splash);
        // One second of clock passes so the splash screen's delayed step runs.
        passSeconds(1);
        // The splash screen logged in with the new password and goes on to the tracker view.
        assertEquals(TrackerViewActivity.class.getName(), next(done).getComponent().getClassName());
        // Read from the application, since the state is stored app-wide.
        assertEquals(AppPreferences.AppState.STATE_LOGIN_COMPLETED.ordinal(), AppPreferences.getAppStatus(app()));
    }

    @Test
    public void unknownAddressMismatchAndWrongCodeAreRefused() throws Exception {
        // No account for the address: the login screen stays with the server's answer (404, sub-code 3).
        EmailLoginActivity login = loginScreen();
        // The time-based address has no account.
        type(login.findViewById(R.id.user_name), "nobody" + System.nanoTime() + "@example.com");
        type(login.findViewById(R.id.login_pwd_editText), "");
        tap(login, R.string.uial_forgot_password);
        assertSnackbar(login, login.getString(R.string.gen_token_error_404_3));
        assertNull(shadowOf(login).getNextStartedActivity());
        // Snackbars show one at a time: this one times out before the next screen's can show.
        passSeconds(3);

        String email = registeredParent("Secret-123");
        ForgotPwdActivity screen = resetScreenFor(email);
        String code = Backend.emailCode(email);
        // The screen's own check: the two passwords differ, nothing is sent.
        fill(screen, code, "Newer-456", "Newer-457");
        EditText again = screen.findViewById(R.id.reenter_pwd_edit_text);
        // The mismatch error is set on the second password field.
        assertEquals(screen.getString(R.string.pwd_match_error_toast_msg), again.getError().toString());
        // A wrong code: 401, sub-code 7, with the attempts left.
        fill(screen, code.equals("00000") ? "11111" : "00000", "Newer-456", "Newer-456");
        assertSnackbar(screen, screen.getString(R.string.reset_password_error_401_7)
                + screen.getString(R.string.attempt_counter, 2));
        // A refused code starts no next screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}

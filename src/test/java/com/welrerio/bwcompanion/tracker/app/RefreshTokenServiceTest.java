/*
 * Registers a fresh supervisor account on the Backend server and signs it in the way the login
 * screen does. It then runs RefreshTokenService.refreshToken and checks that the token in
 * AppPreferences changed and now equals the supervisor token stored by UgsDBHelper.
 */
package com.welrerio.bwcompanion.tracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.testing.Backend;

import app.connection.ServiceUrls;
import app.connection.WebServiceJson;
import app.core.wearable.device.state.AppPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RefreshTokenServiceTest {

    @Test
    public void theRefreshedTokenIsTheOneLaterCallsCarry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Backend.pointAt(context);
        // nanoTime gives a new email on every run, so registration never meets an existing
        // account.
        String email = "refresh" + System.nanoTime() + "@example.com";
        // The registration-token request must come first: the register call below sends the code
        // that Backend.emailCode reads for this email.
        Backend.post("/ugs/api/users/tokens", new JSONObject().put("email", email).put("type", "registration"));
        Backend.post("/ugs/api/users/register", new JSONObject().put("email", email).put("name", "Pat")
                .put("phone", "5550100").put("password", "Secret-123")
                .put("token", new JSONObject().put("value", Backend.emailCode(email))));
        // Signed in as the login screen does: the token is in the DB and in the preference the URLs read.
        assertEquals(200, WebServiceJson.registerUser(context, ServiceUrls.buildLoginUrl(context),
                new JSONObject().put("email", email).put("password", "Secret-123").put("type", "supervisor"))
                .getStatusCode());
        // Kept so the refreshed token can be compared against it.
        String before = AppPreferences.getCurrentUsrToken(context);

        UGSConnectionManager.RefreshTokenService service =
                Robolectric.setupService(UGSConnectionManager.RefreshTokenService.class);
        assertTrue(service.refreshToken(context));

        String after = AppPreferences.getCurrentUsrToken(context);
        assertNotEquals(before, after);
        // The database and the preference must agree after the refresh.
        assertEquals(UgsDBHelper.getSupervisorToken(context), after);
    }
}

package com.welrerio.bwcompanion.tracker.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;
import app.core.wearable.device.state.AppPreferences;

import org.json.JSONObject;

/**
 * A parent account with one watch in its group, made on the stub server through the app's own web
 * calls, the ones its registration, add-watch and login screens make (unique e-mail and MAC per
 * call). After {@link #login} the app's database holds the signed-in supervisor, the group and the
 * watch (with the watch's settings, e.g. its phonebook).
 */
public final class WatchAccount {
    public final String email;
    public final String password;
    public final String supervisorId;
    public final String watchId;
    public final String deviceId;
    public final String groupId;

    private WatchAccount(String email, String password, String supervisorId, String watchId, String deviceId,
                         String groupId) {
        this.email = email;
        this.password = password;
        this.supervisorId = supervisorId;
        this.watchId = watchId;
        this.deviceId = deviceId;
        this.groupId = groupId;
    }

    /** Registers the parent, adds the watch and puts it in the parent's group; then logs in. */
    public static WatchAccount create(Context context) throws Exception {
        WatchAccount account = register(context);
        account.login(context);
        return account;
    }

    /** Registers the parent and adds the watch in its group, without the final login. */
    public static WatchAccount register(Context context) throws Exception {
        Backend.pointAt(context);
        long n = System.nanoTime();
        String email = "parent" + n + "@example.com";
        String password = "secret-" + n;
        WebServiceJson.postWithLongTimeout(context, ServiceUrls.buildUserUrl(context, "tokens"),
                new JSONObject().put("email", email).put("type", "registration"));
        TrackerInfo parent = WebServiceJson.createSupervisor(context, ServiceUrls.buildUserUrl(context, "register"),
                new JSONObject().put("email", email).put("name", "Parent").put("phone", "5550001111")
                        .put("token", new JSONObject().put("value", Backend.emailCode(email)))
                        .put("password", password));
        assertEquals("register", 200, parent.getCode());
        WatchAccount signedIn = new WatchAccount(email, password, parent.getId(), null, null, null);
        signedIn.login(context);

        String mac = String.format("%012X", n & 0xFFFFFFFFFFFFL);
        TrackerInfo watch = WebServiceJson.registerWatch(context, mac, ServiceUrls.buildAddWearableUrl(context),
                new JSONObject().put("name", "Kid").put("phone", "5550002222"));
        assertEquals("add watch", 200, watch.getCode());
        TrackerInfo group = WebServiceJson.postGroup(context, ServiceUrls.buildGroupUrl(context),
                new JSONObject().put("title", "Family"));
        TrackerInfo join = WebServiceJson.postMessage(context, ServiceUrls.buildGroupUserUrl(context, group.getId()),
                new JSONObject().put("_id", watch.getId()));
        assertEquals("join group", 200, join.getCode());
        return new WatchAccount(email, password, parent.getId(), watch.getId(),
                watch.getData().getString("deviceId"), group.getId());
    }

    /**
     * Logs in as the login screen does, which stores the supervisor, its token, group and watch,
     * then the signed-in user and the app token that app-token calls (event search) need.
     */
    public void login(Context context) throws Exception {
        TrackerInfo info = WebServiceJson.registerUser(context, ServiceUrls.buildLoginUrl(context),
                new JSONObject().put("email", email).put("password", password).put("type", "supervisor"));
        assertEquals("login", 200, info.getCode());
        AppPreferences.setCurrentUsrId(context, email);
        assertTrue("app token", WebServiceJson.refreshAppToken(context));
    }

    /** The signed-in supervisor's token, for test calls made on its behalf. */
    public static String token(Context context) {
        return AppPreferences.getCurrentUsrToken(context);
    }
}

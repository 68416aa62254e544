/*
 * Builds a status message describing the app version and the phone. It has type "status" and a
 * data object that holds client and hardware objects. Errors are printed and whatever was built so
 * far is returned. A failed package lookup therefore yields an empty object, because type and data
 * are put only at the end.
 */
package com.welrerio.bwcompanion.tracker.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusJsonBuilder {
    public static JSONObject buildStatusMessage(Context context) {
        JSONObject json = new JSONObject();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            JSONObject client = new JSONObject();
            client.put("version", pInfo.versionName);
            client.put("capability", "Companion app");


            JSONObject hardware = new JSONObject();
            hardware.put("version", Build.VERSION.RELEASE);
            hardware.put("model", "mobile");
            // Example: manufacturer "Maker" and model "M1" give the capability "Maker - M1".
            hardware.put("capability", Build.MANUFACTURER + " - " + Build.MODEL);

            JSONObject data = new JSONObject();
            data.put("client", client);
            data.put("hardware", hardware);

            json.put("type", "status");
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return json;
    }

}

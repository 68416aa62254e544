/*
 * Writes a watch member through the content resolver at MEMBER_URI and reads it back with
 * UgsDBHelper. It then inserts, updates and queries a safe zone by owner. The update from radius
 * 150 to 300 must change the existing row rather than add one: owner d1 ends with one zone of
 * radius 300, and owner d2 has none.
 */
package com.welrerio.bwcompanion.tracker.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welrerio.bwcompanion.tracker.safezone.SafeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.core.wearable.device.model.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class UgsDBProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void servesMembersAndSafeZonesThroughTheResolver() throws Exception {
        JSONObject watch = new JSONObject().put("_id", "w1").put("name", "Ann").put("status", "active")
                .put("type", "watch").put("phone", "5551234567");
        // Inserting through the resolver makes UgsDBProvider handle the write, rather than the
        // helper writing to the database directly.
        context.getContentResolver().insert(UgsDBProvider.MEMBER_URI,
                UgsDBHelper.toMemberValues(context, watch, "token", null));
        UserInfo member = UgsDBHelper.getMember(context, "w1");
        assertEquals("Ann", member.getName());
        assertEquals("5551234567", member.getPhone());
        assertTrue(UgsDBHelper.getWatchIds(context).contains("w1"));

        SafeZone zone = new SafeZone();
        zone.setOwnerId("d1");
        zone.setId("sz1");
        zone.setName("School");
        zone.setAddress("1 Main St");
        zone.setLatitude(12.5);
        zone.setLongitude(-3.25);
        zone.setRadius(150);
        // The zone is stored first with radius 150; the update below must replace that value.
        UgsDBHelper.insertSafeZone(context, UgsDBHelper.toSafeZoneValues(zone));
        zone.setRadius(300);
        UgsDBHelper.updateSafeZone(context, zone);
        List<SafeZone> zones = UgsDBHelper.getSafeZones(context, "d1");
        // Exactly one zone means the update did not insert a second row.
        assertEquals(1, zones.size());
        assertEquals("School", zones.get(0).getName());
        assertEquals(300f, zones.get(0).getRadius(), 0f);
        // An owner with no zones gives an empty list.
        assertEquals(0, UgsDBHelper.getSafeZones(context, "d2").size());
    }
}

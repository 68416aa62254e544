/*
 * Reads member and group identifiers from a content provider and builds the device's MQTT topic
 * list from them. setAuthority must run before any query so the Uri fields are set. Each lookup
 * reads the first row's column, returns an empty string when the cursor is null or has no rows,
 * and closes any cursor it gets. getDeviceTopics chains getMemberId into getGroupId and returns
 * null unless both values are non-empty.
 */
package com.welrerio.warecommgr.cloud.mqtt;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.welrerio.warecommgr.AppUtils;
import com.welrerio.warecommgr.ConnectionManager;

public class MemberProvider {

    /**
     * Null until setAuthority runs, so every query method depends on that call coming first.
     */
    public static Uri membersUri = null;

    public static Uri groupMembersUri = null;

    public static void setAuthority(String authority) {
        membersUri = Uri.parse("content://" + authority + "/members");
        groupMembersUri = Uri.parse("content://" + authority + "/group_members");
    }

    public static String getMemberId(Context context) {
        // A watch takes the first member row with no filter; any other device takes the first row
        // whose m_type is supervisor.
        if (ConnectionManager.isWatch()) {
            String[] selection = new String[] { "m_id" };
            String memberId = "";
            Cursor cursor = context.getContentResolver().query(membersUri, selection, null, null, null);
            if (cursor != null) {
                // Both checks are needed before reading: an empty cursor leaves memberId as the
                // empty string.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    memberId = cursor.getString(cursor.getColumnIndex("m_id"));
                }
                cursor.close();
            }
            return memberId;
        } else {
            String selection = "m_type=?";
            String[] selectionArgs = new String[] { "supervisor" };
            String[] selectColumn = new String[] { "m_id" };
            String memberId = "";
            Cursor cursor = context.getContentResolver().query(membersUri, selectColumn, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    memberId = cursor.getString(cursor.getColumnIndex("m_id"));
                }
                cursor.close();
            }
            return memberId;
        }
    }

    /**
     * Looks up the group of member mid in group_members; an unknown mid gives an empty string.
     */
    public static String getGroupId(Context context, String mid) {
        String[] selection = new String[] { "group_id" };

        String mSelection = "m_id=?";

        String[] selectionArgs = new String[] { mid };
        Cursor cursor = context.getContentResolver().query(groupMembersUri, selection, mSelection, selectionArgs, null);
        String groupid = "";
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                groupid = cursor.getString(cursor.getColumnIndex("group_id"));
            }
            cursor.close();
        }
        return groupid;
    }

    public static String[] getDeviceTopics(Context context) {
        String mid = getMemberId(context);
        // Runs even when mid is empty, in which case the query matches m_id against an empty
        // string and the emptiness check below returns null.
        String groupid = getGroupId(context, mid);

        if (TextUtils.isEmpty(mid) || TextUtils.isEmpty(groupid)) {
            return null;
        }
        // select appropriate device type.
        String memberType = ConnectionManager.isWatch() ? "device_type_tracker" : "device_type_companion";

        return AppUtils.getTopicsForDeviceType(memberType, mid, groupid);

    }

    /**
     * Same first-row lookup as getGroupId, reading m_token from the members table for the given
     * mid.
     */
    public static String getMemberToken(Context context, String mid) {
        String[] selection = new String[] { "m_token" };

        String mSelection = "m_id=?";

        String[] selectionArgs = new String[] { mid };
        Cursor cursor = context.getContentResolver().query(membersUri, selection, mSelection, selectionArgs, null);
        String token = "";
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                token = cursor.getString(cursor.getColumnIndex("m_token"));
            }
            cursor.close();
        }
        return token;
    }

}

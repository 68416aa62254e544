/*
 * Converts server JSON for members, groups and safe zones into ContentValues, and reads and writes
 * the member, group, group-member, contact, safe-zone, device-info and message tables through the
 * content resolver using UgsDBProvider's URIs. Every method is static, and the class keeps no
 * state beyond a log tag. The stored rows are the shared state: members are keyed by m_id, and a
 * member's m_device_id links it to its device-info row, contacts and safe zones. toMemberValues
 * also writes device config and software info as a side effect, while the caller stores the
 * returned member row. The device-info writes update first and insert only when no row matched.
 */
package com.welrerio.bwcompanion.tracker.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import app.connection.WebServiceJson;
import app.core.wearable.device.model.UserInfo;
import app.mqtt.DeviceInfo;

import com.welrerio.bwcompanion.tracker.phonebook.Contact;
import com.welrerio.bwcompanion.tracker.safezone.SafeZone;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.sprint.watchmego.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UgsDBHelper {

	private static final String LOG_TAG = "UgsDBHelper";

	/**
	 * Builds one member row from a server member object. _id, name and status are required. If any
	 * required key is missing, the JSONException is caught and the values gathered so far are
	 * returned, which may be empty. Optional keys default to empty strings, and the token argument
	 * is stored as m_token on the row.
	 */
	public static ContentValues toMemberValues(Context context, JSONObject json, String token, byte[] imageBytes) {
		ContentValues values = new ContentValues();

		try {
			values.put("m_id", json.getString("_id"));
			values.put("m_name", json.getString("name"));
			values.put("m_status", json.getString("status"));
			
			// device type: 0 = none, 1 = watch, 2 = tracker
			String type = "";
			int deviceType = 0;
			// Type maps to 1 only when it is exactly "watch". Any other string leaves 0, and the
			// model check below can still override the result.
			if (json.has("type")) {
				type = json.getString("type");
				if ("watch".equals(type)) {
					deviceType = 1;
				} else {
					deviceType = 0;
				}
			}
			
			String member_phone = "";
			if (json.has("phone")) {
				member_phone = json.getString("phone");
			}
			
			String age = "";
			if (json.has("age")) {
				age = json.getString("age");
			}
			String gender = "";
			if (json.has("gender")) {
				gender = json.getString("gender");
			}
			String member_mac = "";
			if (json.has("mac")) {
				member_mac = json.getString("mac");
			}

			String member_model = "";
			if (json.has("model")) {
				member_model = json.getString("model");
				// Model takes precedence over type. For example, type "watch" combined with a
				// tracker model ends as 2. A model outside the four listed names keeps whatever
				// the type gave.
				if (("PerTrack".equals(member_model))
						|| ("BorqsTrackerV1".equals(member_model))) {
					deviceType = 2;
				} else if (("watch".equals(member_model))
						|| ("WatchMeGo".equals(member_model))) {
					deviceType = 1;
				}
			}

			String email = "";
			if (json.has("email")) {
				email = json.getString("email");
			}

			String photoUrl = "";
			if (json.has("photo_url")) {
				photoUrl = json.optString("photo_url", "");
			} else {
				if (deviceType == 0) {
					photoUrl = getResourceUri(context, R.drawable.ic_default_user).toString();
				} else { 
					photoUrl = getResourceUri(context, R.drawable.ic_default_watch).toString();
				}
			}

			String deviceId = "";
			if (json.has("deviceId")) {
				deviceId = json.getString("deviceId");
			}

			String parentId = "";
			if (json.has("parentid")) {
				parentId = json.getString("parentid");
			}
			String nickName = "";
			// isNull guards against metaprofile arriving as JSON null. Without it, getJSONObject
			// would throw and drop every later field of the row.
			if (json.has("metaprofile") && !json.isNull("metaprofile")) {
				if (json.getJSONObject("metaprofile").has("nick_name")) {
					nickName = json.getJSONObject("metaprofile").optString("nick_name", "");
				}
			}
			
			values.put("m_phone", member_phone);
			values.put("m_mac", member_mac);
			values.put("m_model", member_model);
			values.put("m_email", email);
			values.put("m_photo_url", photoUrl);
			values.put("m_token", token);
			values.put("m_age", age);
			values.put("m_gender", gender);
			values.put("m_type", type);
			// Stored as an integer. getMember later reads it back as text and parses it, so "2"
			// becomes 2 again.
			values.put("m_device_type", deviceType);
			values.put("m_device_id", deviceId);
			values.put("m_created_by", parentId);
			values.put("m_parent_nick_name", nickName);
			// The shadow settings are parsed into a DeviceInfo for this deviceId and upserted into
			// device-info right away, before the caller has stored the member row.
			if (json.has("settings")) {
				DeviceInfo info = WebServiceJson.parseShadow(context, deviceId, json.getJSONObject("settings"));
				saveDeviceConfig(context, info);
			}

			// Only a software block inside deviceStatus is used. saveDeviceInfo upserts it and
			// stamps the current time as the sync time.
			if (json.has("deviceStatus")) {
				JSONObject deviceStatus = json.getJSONObject("deviceStatus");
				if (deviceStatus.has("software")) {
					DeviceInfo info = WebServiceJson.buildDeviceState(deviceId, deviceStatus.getJSONObject("software"));
					saveDeviceInfo(context, info);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return values;
	}

	/**
	 * Inserts one member-to-group link row and returns the URI the provider gives back.
	 */
	public static Uri addGroupMember(Context context, String groupId, String memberId) {
		ContentValues values = new ContentValues();
		values.put("m_id", memberId);
		values.put("group_id", groupId);
		return context.getContentResolver().insert(UgsDBProvider.GROUP_MEMBER_URI, values);
	}

	/**
	 * Requires _id, type, title, lat, lng and radius, while address defaults to "". A missing
	 * required key returns null, so callers must null-check. radius is read with getInt, which
	 * truncates a JSON double such as 150.7 to 150.
	 */
	public static SafeZone parseSafeZone(String deviceId, JSONObject json) {
		try {
			SafeZone sz = new SafeZone(deviceId, json.getString("_id"),
					json.getString("type"),
					json.optString("address", ""),
					json.getString("title"),
					json.getDouble("lat"), json.getDouble("lng"),
					json.getInt("radius"));
			return sz;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Overwrites the five profile columns on the row whose m_id equals user.getId(). A null getter
	 * value writes NULL to that column. The result is true whenever user is non-null, because the
	 * update count is not examined.
	 */
	public static boolean updateMember(Context context, UserInfo user) {
		boolean success = false;
		if (user != null) {
			String member_Name = user.getName();
			String member_Email = user.getEmail();
			String member_Phone_num = user.getPhone();
			String member_Gender = user.getGender();
			String member_Age = user.getAge();
			String member_Id = user.getId();
			String where = "m_id=?";
			String selectionArgs[] = { member_Id };
			ContentValues values = new ContentValues();
			values.put("m_name", member_Name);
			values.put("m_email", member_Email);
			values.put("m_phone", member_Phone_num);
			values.put("m_gender", member_Gender);
			values.put("m_age", member_Age);
			context.getContentResolver().update(UgsDBProvider.MEMBER_URI, values, where, selectionArgs);
			success = true;
		}
		return success;
	}

	/**
	 * Reads only the first matching row. It returns "" when no row matches or the resolver gives
	 * no cursor.
	 */
	public static String getMemberName(Context context, String googleId) {
		String name = "";
		String projection[] = { "m_name" };
		String where = "m_id=?";
		String selectionArgs[] = { googleId };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.MEMBER_URI, projection, where, selectionArgs, null);
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				name = cursor.getString(cursor.getColumnIndex("m_name"));
			}
			cursor.close();
		}
		return name;
	}

	/**
	 * Same lookup pattern as getMemberName, applied to the photo column, with "" as the fallback.
	 */
	public static String getMemberPhotoUrl(Context context, String googleId) {
		String photoUrl = "";
		String projection[] = { "m_photo_url" };
		String where = "m_id=?";
		String selectionArgs[] = { googleId };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.MEMBER_URI, projection, where, selectionArgs, null);
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				photoUrl = cursor.getString(cursor.getColumnIndex("m_photo_url"));
			}
			cursor.close();
		}
		return photoUrl;
	}

	/**
	 * Unlike the member lookups, this returns null rather than "" when the group is not found.
	 */
	public static String getGroupName(Context context, String groupId) {
		String name = null;
		String projection[] = { "group_name" };
		String where = "group_id=?";
		String selectionArgs[] = { groupId };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.GROUP_URI, projection, where, selectionArgs, null);
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				name = cursor.getString(cursor.getColumnIndex("group_name"));
			}
			cursor.close();
		}
		return name;
	}

	/**
	 * The supervisor is whichever member row has m_type "supervisor", and the first match wins.
	 * The result is "" when there is none, and getAdminGroups and getAdminGroupId depend on this
	 * value.
	 */
	public static String getSupervisorId(Context context) {
		String googleId = "";
		String selection = "m_type=?";
		String[] selectionArgs = { "supervisor" };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.MEMBER_URI, new String[] { "m_id" },
				selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				googleId = cursor.getString(cursor.getColumnIndex("m_id"));
			}
			cursor.close();
		}
		return googleId;
	}

	/**
	 * Always returns a UserInfo, never null. When no row matches, the new object comes back with
	 * its default fields, whereas getMemberRecord returns null in that case.
	 */
	public static UserInfo getMember(Context context, String memberId) {
		UserInfo member = new UserInfo();
		String selection;
		String[] selectionArgs = new String[1];
		// "supervisor" looks up the supervisor row instead of a member id
		if ("supervisor".equals(memberId)) {
			selectionArgs[0] = "supervisor";
			selection = "m_type=?";
		} else {
			selectionArgs[0] = memberId;
			selection = "m_id=?";
		}
		// A null projection returns every column, so each getColumnString call below finds its
		// column.
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.MEMBER_URI, null, selection, selectionArgs,
				null);
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			try {
				member.setId(getColumnString(cursor, "m_id"));
				member.setEmail(getColumnString(cursor, "m_email"));
				member.setType(getColumnString(cursor, "m_type"));
				member.setDeviceType(Integer.parseInt(getColumnString(cursor, "m_device_type")));
				member.setDeviceid(getColumnString(cursor, "m_device_id"));
				member.setName(getColumnString(cursor, "m_name"));
				member.setPhone(getColumnString(cursor, "m_phone"));
				member.setMac(getColumnString(cursor, "m_mac"));
				member.setStatus(getColumnString(cursor, "m_status"));
				member.setModel(getColumnString(cursor, "m_model"));
				member.setParentId(getColumnString(cursor, "m_created_by"));
				member.setAge(getColumnString(cursor, "m_age"));
				member.setGender(getColumnString(cursor, "m_gender"));
				member.setToken(getColumnString(cursor, "m_token"));
				member.setPhotoUrl(getColumnString(cursor, "m_photo_url"));
				member.setParentNickName(getColumnString(cursor, "m_parent_nick_name"));
			} catch (SQLiteException e) {
				TrackerLog.error(LOG_TAG, "Exception : " + e.getMessage());
			} finally {
				cursor.close();
			}
		} else if (cursor != null) {
			cursor.close();
		}
		return member;
	}

	/**
	 * Collects the m_id of every member whose m_type is "watch", in the order the provider returns
	 * them. The result is an empty list when there are none.
	 */
	public static ArrayList<String> getWatchIds(Context context) {
		ArrayList<String> wId = new ArrayList<String>();

		String selection = "m_type=?";
		String[] selectionArgs = { "watch" };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.MEMBER_URI, new String[] { "m_id" },
				selection, selectionArgs, null);
		if (cursor != null) {
			int count = cursor.getCount();
			if (count > 0) {
				// Resets the cursor to before the first row, so the first moveToNext lands on row
				// 0 and no row is skipped.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					wId.add(cursor.getString(cursor.getColumnIndex("m_id")));
				}
			}
			cursor.close();
		}
		return wId;
	}

	/**
	 * Every member other than the supervisor: the watch ids, then the tracker ids. The list is
	 * new on each call, so callers may add to it.
	 */
	public static ArrayList<String> getMemberIds(Context context) {
		ArrayList<String> ids = getWatchIds(context);
		ids.addAll(getTrackerIds(context));
		return ids;
	}

	/**
	 * Returns the same freshly built list as getMemberIds, typed as a List.
	 */
	public static List<String> getAllMemberIds(Context context) {
		return getMemberIds(context);
	}

	/**
	 * Returns the m_id of the first member bound to this device, or null when no member has that
	 * device id.
	 */
	public static String getMemberIdByDeviceId(Context context, String deviceId) {
		String googleId = null;
		String selection = "m_device_id=?";
		String[] selectionArgs = { deviceId };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.MEMBER_URI, new String[] { "m_id" },	selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				googleId = cursor.getString(cursor.getColumnIndex("m_id"));
			}
			cursor.close();
		}
		return googleId;
	}

	/**
	 * Reads the ten desired and reported config columns that saveDeviceConfig writes. It returns
	 * null when the device has no device-info row.
	 */
	public static DeviceInfo getDeviceConfig(Context context, String deviceId) {
		DeviceInfo info = null;

		String selection = "m_device_id=?";
		String[] selectionArgs = { deviceId };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.DEVICE_INFO_URI, null, selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				info = new DeviceInfo(deviceId);
				info.setDesiredInterval(cursor.getInt(cursor.getColumnIndex("config_desired_interval")));
				info.setReportedInterval(cursor.getInt(cursor.getColumnIndex("config_reported_interval")));
				info.setDesiredVersion(cursor.getString(cursor.getColumnIndex("config_desired_version")));
				info.setReportedVersion(cursor.getString(cursor.getColumnIndex("config_reported_version")));

				info.setDesiredDays(cursor.getString(cursor.getColumnIndex("config_desired_days")));
				info.setReportedDays(cursor.getString(cursor.getColumnIndex("config_reported_days")));
				info.setDesiredStartTime(cursor.getString(cursor.getColumnIndex("config_desired_start_time")));
				info.setReportedStartTime(cursor.getString(cursor.getColumnIndex("config_reported_start_time")));
				info.setDesiredEndTime(cursor.getString(cursor.getColumnIndex("config_desired_end_time")));
				info.setReportedEndTime(cursor.getString(cursor.getColumnIndex("config_reported_end_time")));
			}
			cursor.close();
		}
		return info;
	}


	/**
	 * Returns the first supervisor row's email, or "" when there is no supervisor.
	 */
	public static String getSupervisorEmail(Context context) {
		String email = "";
		String selection = "m_type=?";
		String[] selectionArgs = {"supervisor"};
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.MEMBER_URI, new String[] { "m_email" },
				selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				email = cursor.getString(cursor.getColumnIndex("m_email"));
			}
			cursor.close();
		}
		return email;
	}

	/**
	 * Upserts the software version and sync status. It updates the row matching the device id and
	 * inserts only when that update changed no rows. A null info does nothing.
	 */
	public static void saveDeviceInfo(Context context, DeviceInfo info) {
		if (info != null) {
			String selection = "m_device_id=?";
			String selectionArgs[] = { info.getDeviceId() };

			ContentValues values = new ContentValues();
			values.put("software_version", info.getSoftwareVersion());
			values.put("sw_sync_status", info.getSwSyncStatus());
			// The sync time is the phone's clock at save time, in milliseconds, and getDeviceInfo
			// reports this value back.
			values.put("sw_sync_time", System.currentTimeMillis());

			int count = context.getContentResolver().update(UgsDBProvider.DEVICE_INFO_URI, values, selection, selectionArgs);
			if (count <= 0) {
				// The key column is added only on the insert path, because the update already
				// selects by it.
				values.put("m_device_id", info.getDeviceId());
				context.getContentResolver().insert(UgsDBProvider.DEVICE_INFO_URI, values);
			}
		}
	}

	/**
	 * Reads the cursor's current row without moving or closing it, so the caller owns the cursor.
	 * It never returns null. Compared with getMember, it does not read m_parent_nick_name.
	 */
	private static UserInfo readMember(Cursor cursor) {
		UserInfo member = new UserInfo();
		try {
			member.setId(getColumnString(cursor, "m_id"));
			member.setEmail(getColumnString(cursor, "m_email"));
			member.setType(getColumnString(cursor, "m_type"));
			member.setDeviceType(Integer.parseInt(getColumnString(cursor, "m_device_type")));
			member.setDeviceid(getColumnString(cursor, "m_device_id"));
			member.setName(getColumnString(cursor, "m_name"));
			member.setPhone(getColumnString(cursor, "m_phone"));
			member.setMac(getColumnString(cursor, "m_mac"));
			member.setStatus(getColumnString(cursor, "m_status"));
			member.setModel(getColumnString(cursor, "m_model"));
			member.setParentId(getColumnString(cursor, "m_created_by"));
			member.setAge(getColumnString(cursor, "m_age"));
			member.setGender(getColumnString(cursor, "m_gender"));
			member.setToken(getColumnString(cursor, "m_token"));
			member.setPhotoUrl(getColumnString(cursor, "m_photo_url"));
		} catch (SQLiteException e) {
			TrackerLog.error(LOG_TAG, "Exception : " + e.getMessage());
		}
		return member;
	}

	/**
	 * Returns null when no member matches, and otherwise the first row read by readMember.
	 */
	public static UserInfo getMemberRecord(Context context, String googleId) {
		UserInfo member = null;
		String selection = "m_id=?";
		String[] selectionArgs = { googleId };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.MEMBER_URI, null, selection, selectionArgs, null);
		if (cursor != null) {
			int count = cursor.getCount();
			if (count > 0 && cursor.moveToFirst()) {
				member = readMember(cursor);
			}
			cursor.close();
		}
		return member;
	}

	/**
	 * Requires _id, name, number, priority and type. If any is missing, the exception is caught
	 * and nothing is inserted. The server's _id becomes the row's _id, which deleteContact later
	 * matches.
	 */
	public static void insertContact(Context context, String deviceId, JSONObject contactJSON) {
		try {
			ContentValues values = new ContentValues();
			values.put("_id", contactJSON.getString("_id"));
			values.put("contact_device_id", deviceId);
			values.put("contacts_name", contactJSON.getString("name"));
			values.put("contact_number", contactJSON.getString("number"));
			values.put("contact_priority", contactJSON.getInt("priority"));
			values.put("contact_type", contactJSON.getString("type"));
			Uri uri = context.getContentResolver().insert(UgsDBProvider.CONTACT_URI, values);
			TrackerLog.debug(LOG_TAG, "New contact added : " + uri.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty list when the device has no contacts. The do-while form is used because
	 * moveToFirst has already positioned the cursor on the first row.
	 */
	public static List<Contact> getContacts(Context context, String deviceId) {
		List<Contact> contacts = new ArrayList<Contact>();
		String selection = "contact_device_id=?";
		String[] selectionArgs = { deviceId };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.CONTACT_URI, null, selection, selectionArgs, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Contact contact = new Contact();
				contact.setName(getColumnString(cursor, "contacts_name"));
				contact.setNumber(getColumnString(cursor, "contact_number"));
				contact.setType(getColumnString(cursor, "contact_type"));
				contact.setDeviceId(getColumnString(cursor, "contact_device_id"));
				contact.setPriority(cursor.getInt(cursor.getColumnIndex("contact_priority")));
				contact.setId(getColumnString(cursor, "_id"));
				contacts.add(contact);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return contacts;
	}

	/**
	 * getColumnIndex returns -1 for a column that is not in the cursor's projection. Callers
	 * therefore query either with a null projection or with the column listed explicitly.
	 */
	public static String getColumnString(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndex(column));
	}

	/**
	 * Deletes by the contact's _id, which is the server id stored by insertContact.
	 */
	public static void deleteContact(Context context, String contactId) {
		String selection = "_id=?";
		String[] selectionArgs = { contactId };
		context.getContentResolver().delete(UgsDBProvider.CONTACT_URI, selection, selectionArgs);
	}

	/**
	 * Selects message rows where the member is either the sender or the receiver. memberId is
	 * bound twice, once for each placeholder. Empty or null paths are skipped.
	 */
	public static List<String> getFilePaths(Context context, String memberId) {
		List<String> groupId = new ArrayList<String>();
		String projection[] = { "file_path" };
		String selection = "from_user_id=? OR to_user_id=?";
		String[] selectionArgs = { memberId, memberId };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.MESSAGE_URI, projection, selection, selectionArgs,
				null);
		if (cursor != null && cursor.moveToFirst()) {
			try {
				do {
					String path = getColumnString(cursor, "file_path");
					if (!TextUtils.isEmpty(path)) {
						groupId.add(path);
					}
				} while (cursor.moveToNext());
			} catch (SQLiteException e) {
				TrackerLog.error(LOG_TAG, "Exception : " + e.getMessage());
			} finally {
				cursor.close();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return groupId;
	}

	/**
	 * Removes every contact stored for the device in a single delete.
	 */
	public static void deleteContactsByDevice(Context context, String deviceId) {
		String selection = "contact_device_id=?";
		String[] selectionArgs = { deviceId };
		context.getContentResolver().delete(UgsDBProvider.CONTACT_URI, selection, selectionArgs);
	}

	/**
	 * Returns the member's m_device_id, or null when the member is not found.
	 */
	public static String getDeviceIdByMemberId(Context context, String memberId) {
		String deviceId = null;
		String selection = "m_id=?";
		String[] selectionArgs = { memberId };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.MEMBER_URI, new String[] { "m_device_id" },
				selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				deviceId = cursor.getString(cursor.getColumnIndex("m_device_id"));
			}
			cursor.close();
		}
		return deviceId;
	}

	/**
	 * Upserts all ten config columns in the same update-then-insert way as saveDeviceInfo. It
	 * overwrites the stored values with whatever info holds, including nulls. The software columns
	 * are left untouched, so both save methods can share one device-info row.
	 */
	public static void saveDeviceConfig(Context context, DeviceInfo info) {
		if (info == null) {
			return;
		}
		int reportedInterval = info.getReportedInterval();
		String reportedVersion = info.getReportedVersion();
		String desiredVersion = info.getDesiredVersion();
		String reportedDays = info.getReportedDays();
		String desiredDays = info.getDesiredDays();
		String reportedStartTime = info.getReportedStartTime();
		String desiredStartTime = info.getDesiredStartTime();
		String reportedEndTime = info.getReportedEndTime();
		String desiredEndTime = info.getDesiredEndTime();
		int desiredInterval = info.getDesiredInterval();
		
		ContentValues values = new ContentValues();
		values.put("config_reported_interval", reportedInterval);
		values.put("config_reported_version", reportedVersion);
		values.put("config_reported_days", reportedDays);
		values.put("config_reported_start_time", reportedStartTime);
		values.put("config_reported_end_time", reportedEndTime);
		values.put("config_desired_interval", desiredInterval);
		values.put("config_desired_version", desiredVersion);
		values.put("config_desired_days", desiredDays);
		values.put("config_desired_start_time", desiredStartTime);
		values.put("config_desired_end_time", desiredEndTime);
		
		String selection = "m_device_id=?";
		String selectionArgs[] = { info.getDeviceId() };
		int count = context.getContentResolver().update(UgsDBProvider.DEVICE_INFO_URI, values, selection, selectionArgs);
		if (count <= 0) {
			values.put("m_device_id", info.getDeviceId());
			context.getContentResolver().insert(UgsDBProvider.DEVICE_INFO_URI, values);
		}
	}

	/**
	 * Deletes the member row and then, with the same m_id selection, its group links. The links
	 * are removed only when a member row was actually deleted. The result reports whether that
	 * member row existed.
	 */
	public static boolean deleteMember(Context context, String googleId) {
		boolean success = false;
		String where = "m_id=?";
		String arg[] = { googleId };
		int count = context.getContentResolver().delete(UgsDBProvider.MEMBER_URI, where, arg);
		if (count > 0) {
			context.getContentResolver().delete(UgsDBProvider.GROUP_MEMBER_URI, where, arg);
			success = true;
		}
		return success;
	}

	/**
	 * Same pattern as getWatchIds, with m_type set to "tracker".
	 */
	public static ArrayList<String> getTrackerIds(Context context) {
		ArrayList<String> tId = new ArrayList<String>();

		String selection = "m_type=?";
		String[] selectionArgs = { "tracker" };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.MEMBER_URI, new String[] { "m_id" },
				selection, selectionArgs, null);
		if (cursor != null) {
			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					tId.add(cursor.getString(cursor.getColumnIndex("m_id")));
				}
			}
			cursor.close();
		}
		return tId;
	}

	/**
	 * Returns 0 when the member is not found, which the device-type legend above lists as none.
	 */
	public static int getDeviceType(Context context, String id) {
		int deviceType = 0;
		String selection = "m_id=?";
		String[] selectionArgs = { id };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.MEMBER_URI,	new String[] { "m_device_type" }, selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				deviceType = cursor.getInt(cursor.getColumnIndex("m_device_type"));
			}
			cursor.close();
		}
		return deviceType;
	}

	/**
	 * Returns full watch rows ordered by m_id ascending. readMember never returns null, so every
	 * matching row is added.
	 */
	public static ArrayList<UserInfo> getWatches(Context context) {
		ArrayList<UserInfo> arrayList = new ArrayList<UserInfo>();

		String selection = "m_type=?";
		String[] selectionArgs = { "watch" };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.MEMBER_URI, null, selection, selectionArgs,
				"m_id ASC");
		if (cursor != null) {
			int count = cursor.getCount();
			if (count > 0 && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					UserInfo watch = readMember(cursor);
					if (watch != null) {
						arrayList.add(watch);
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return arrayList;
	}

	/**
	 * Returns null, not an empty array, when the group has no members or no cursor is returned.
	 * The array is sized to the row count, and the cursor advances after each read.
	 */
	public static String[] getMemberIdsByGroup(Context context, String groupId) {
		String[] tId = null;
		String selection = "group_id=?";
		String selectionArgs[] = { groupId };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.GROUP_MEMBER_URI, new String[] { "m_id" },
				selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				tId = new String[cursor.getCount()];
				for (int i = 0; i < cursor.getCount(); i++) {
					tId[i] = cursor.getString(cursor.getColumnIndex("m_id"));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return tId;
	}

	/**
	 * Deletes every safe zone owned by the device in a single call.
	 */
	public static void deleteSafeZonesByDevice(Context context, String deviceId) {
		String selection = "m_device_id=?";
		String selectionArgs[] = { deviceId };
		context.getContentResolver().delete(UgsDBProvider.SAFE_ZONE_URI, selection, selectionArgs);
	}

	/**
	 * Looks a zone up by its sz_id. The owner id is not filled in here, unlike in getSafeZones.
	 */
	public static SafeZone getSafeZone(Context context, String sfId) {
		SafeZone safezone = null;
		String selection = "sz_id =?";
		String[] selectionArgs = { sfId };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.SAFE_ZONE_URI, null, selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				safezone = new SafeZone();
				safezone.setId(cursor.getString(cursor.getColumnIndex("sz_id")));
				safezone.setType(cursor.getString(cursor.getColumnIndex("sz_type")));
				safezone.setName(cursor.getString(cursor.getColumnIndex("name")));
				String address = cursor.getString(cursor.getColumnIndex("address"));
				// A stored single-space address is shown as an empty one.
				if (address.equals(" ")) {
					address = "";
				}
				safezone.setAddress(address);
				safezone.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
				safezone.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
				safezone.setRadius(cursor.getInt(cursor.getColumnIndex("radius")));
			}
			cursor.close();
		}
		return safezone;
	}

	/**
	 * Returns the number of rows deleted, which is 0 when the id is unknown.
	 */
	public static int deleteSafeZone(Context context, String sfId) {
		String selection = "sz_id=?";
		String[] selectionArgs = { sfId };
		int count = context.getContentResolver().delete(UgsDBProvider.SAFE_ZONE_URI, selection, selectionArgs);
		return count;
	}

	/**
	 * Returns every zone of the device, with the owner set from the argument. The result is an
	 * empty list when there are none.
	 */
	public static ArrayList<SafeZone> getSafeZones(Context context, String deviceId) {
		ArrayList<SafeZone> safezones = new ArrayList<SafeZone>();
		String selection = "m_device_id=?";
		String[] selectionArgs = { deviceId };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.SAFE_ZONE_URI, null, selection, selectionArgs, null);
		if (cursor != null) {
			int count = cursor.getCount();
			if (count > 0) {
				// A fresh cursor sits before its first row, so moveToNext reads row 0 without
				// calling moveToFirst.
				while (cursor.moveToNext()) {
					SafeZone szone = new SafeZone();
					szone.setOwnerId(deviceId);
					szone.setId(cursor.getString(cursor.getColumnIndex("sz_id")));
					szone.setType(cursor.getString(cursor.getColumnIndex("sz_type")));
					szone.setName(cursor.getString(cursor.getColumnIndex("name")));
					String address = cursor.getString(cursor.getColumnIndex("address"));
					if (address.equals(" ")) {
						address = "";
					}
					szone.setAddress(address);
					szone.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
					szone.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
					szone.setRadius(cursor.getInt(cursor.getColumnIndex("radius")));
					safezones.add(szone);
				}
			}
			cursor.close();
		}
		return safezones;
	}

	/**
	 * Changes only the desired version. Nothing is inserted, so this has no effect for a device
	 * without a device-info row.
	 */
	public static void updateDesiredVersion(Context context, String deviceId, String value) {
		String where = "m_device_id=?";
		String selectionArgs[] = { deviceId };
		ContentValues values = new ContentValues();
		values.put("config_desired_version", value);
		context.getContentResolver().update(UgsDBProvider.DEVICE_INFO_URI, values, where, selectionArgs);
	}

	/**
	 * Uses an exact, case-sensitive name match against all of the device's contacts, which
	 * getContacts loads in full on each call.
	 */
	public static boolean hasContact(Context context, String deviceId, String name) {
		boolean found = false;
		for (Contact contact : getContacts(context, deviceId)) {
			if (contact.getName().equals(name)) {
				found = true;
			}
		}
		return found;
	}

	/**
	 * Returns the first supervisor row's token, or "" when there is no supervisor.
	 */
	public static String getSupervisorToken(Context context) {
		String token = "";
		String selection = "m_type=?";
		String[] selectionArgs = { "supervisor" };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.MEMBER_URI,	new String[] { "m_token" }, selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				token = cursor.getString(cursor.getColumnIndex("m_token"));
			}
			cursor.close();
		}
		return token;
	}

	/**
	 * Returns true only when at least one supervisor row was updated.
	 */
	public static boolean updateSupervisorToken(Context context, String token) {
		boolean success = false;
		String where = "m_type=?";
		String selectionArgs[] = { "supervisor" };
		ContentValues values = new ContentValues();
		values.put("m_token", token);
		if (context.getContentResolver().update(UgsDBProvider.MEMBER_URI, values, where, selectionArgs) > 0) {
			success = true;
		}
		return success;
	}

	/**
	 * Fills only the software version and sync time, and leaves the other DeviceInfo fields as the
	 * constructor sets them. It returns null when the device has no row.
	 */
	public static DeviceInfo getDeviceInfo(Context context, String deviceId) {
		DeviceInfo info = null;

		String selection = "m_device_id=?";
		String[] selectionArgs = { deviceId };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.DEVICE_INFO_URI,
				new String[] { "software_version", "sw_sync_time" }, selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				info = new DeviceInfo(deviceId);
				info.setSoftwareVersion(cursor.getString(cursor.getColumnIndex("software_version")));
				info.setSwSyncTime(cursor.getLong(cursor.getColumnIndex("sw_sync_time")));
			}
			cursor.close();
		}
		return info;
	}

	/**
	 * Deletes the whole device-info row, which removes both the config and the software info
	 * written by the two save methods.
	 */
	public static void deleteDeviceInfo(Context context, String deviceId) {
		String selection = "m_device_id=?";
		String[] selectionArgs = { deviceId };
		context.getContentResolver().delete(UgsDBProvider.DEVICE_INFO_URI, selection, selectionArgs);
	}

	/**
	 * Mirrors the columns that getSafeZone and getSafeZones read back, with the owner id stored as
	 * m_device_id.
	 */
	public static ContentValues toSafeZoneValues(SafeZone safeZone) {
		ContentValues values = new ContentValues();
		values.put("m_device_id", safeZone.getOwnerId());
		values.put("sz_id", safeZone.getId());
		values.put("sz_type", safeZone.getType());
		values.put("address", safeZone.getAddress());
		values.put("name", safeZone.getName());
		values.put("latitude", safeZone.getLatitude());
		values.put("longitude", safeZone.getLongitude());
		values.put("radius", safeZone.getRadius());
		return values;
	}

	/**
	 * The values need the column names used in toSafeZoneValues for the getters to read the row
	 * back.
	 */
	public static void insertSafeZone(Context context, ContentValues values) {
		context.getContentResolver().insert(UgsDBProvider.SAFE_ZONE_URI, values);
	}

	/**
	 * Rewrites every column, including the owner, on the row with the zone's sz_id. Nothing is
	 * inserted when no row matches.
	 */
	public static void updateSafeZone(Context context, SafeZone safeZone) {
		context.getContentResolver().update(UgsDBProvider.SAFE_ZONE_URI, toSafeZoneValues(safeZone),
				"sz_id=?", new String[] { safeZone.getId() });
	}

	/**
	 * Builds a group row. title is required, while _id and photo default to "". If title is
	 * missing, the returned values are empty.
	 */
	public static ContentValues toGroupValues(Context context, JSONObject groupJSON) {
		ContentValues values = new ContentValues();
		try {
			values.put("group_name", groupJSON.getString("title"));
			String groupId = "", photo = "";

			if (groupJSON.has("_id")) {
				groupId = groupJSON.getString("_id");
			}
			if (groupJSON.has("photo")) {
				photo = groupJSON.getString("photo");
			}
			// When the server gives no admin, the local supervisor's id is used. Such groups then
			// match the selection in getAdminGroups and getAdminGroupId.
			values.put("group_admin_id", groupJSON.has("admin") ? groupJSON.getString("admin") : getSupervisorId(context));
			values.put("group_photo_url", photo);
			values.put("group_id", groupId);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return values;
	}

	/**
	 * Lists the groups whose admin is the supervisor, each as a UserInfo carrying the group's id,
	 * name and photo. With no supervisor, adminId is "" and only groups stored with an empty admin
	 * match.
	 */
	public static ArrayList<UserInfo> getAdminGroups(Context context) {
		ArrayList<UserInfo> groups = new ArrayList<UserInfo>();
		String adminId = getSupervisorId(context);
		String selection = "group_admin_id=?";
		String[] selectionArgs = { adminId };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.GROUP_URI, null,
				selection, selectionArgs, null);
		if (cursor != null) {
			int count = cursor.getCount();
			if (count > 0 && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					UserInfo groupObj = new UserInfo();
					groupObj.setId(getColumnString(cursor, "group_id"));
					groupObj.setName(getColumnString(cursor, "group_name"));
					groupObj.setPhotoUrl(getColumnString(cursor, "group_photo_url"));
					// String.valueOf(true) sets the status to the text "true" on every group.
					groupObj.setStatus(String.valueOf(true));
					groups.add(groupObj);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return groups;
	}

	/**
	 * Returns the first group administered by the supervisor, or "" when there is none.
	 */
	public static String getAdminGroupId(Context context) {
		String groupId = "";
		String adminId = getSupervisorId(context);
		String selection = "group_admin_id=?";
		String[] selectionArgs = { adminId };
		Cursor cursor = context.getContentResolver().query(UgsDBProvider.GROUP_URI, new String[] { "group_id" }, selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				groupId = cursor.getString(cursor.getColumnIndex("group_id"));
			}
			cursor.close();
		}
		return groupId;
	}

	/**
	 * Sets m_photo_url on the matching member row and returns no update count.
	 */
	public static void updatePhotoUrl(Context context, String mId, String url) {
		String selection = "m_id=?";
		String[] selectionArgs = {mId};
		ContentValues values = new ContentValues();
		values.put("m_photo_url", url);
		context.getContentResolver().update(UgsDBProvider.MEMBER_URI, values, selection, selectionArgs);
		
	}

	/**
	 * Issues a single delete on ALL_DATA_URI and returns the count the provider reports. Which
	 * tables are cleared depends on how the provider handles that URI.
	 */
	public static int clearAll(Context context) {
		return context.getContentResolver().delete(UgsDBProvider.ALL_DATA_URI, null, null);
	}

	public static final Uri getResourceUri(Context context, int resourceId) {
		Resources resources = context.getResources();
		Uri.Builder builder = new Uri.Builder();
		return builder.scheme("android.resource")
				.authority(resources.getResourcePackageName(resourceId))
				.appendPath(resources.getResourceTypeName(resourceId))
				.appendPath(resources.getResourceEntryName(resourceId)).build();
	}
}

/*
 * Maps each content URI path to one SQLite table and serves query, insert, bulk insert, update and
 * delete against it, notifying the URI's observers after each write. A static UriMatcher gives
 * path i the code i+1 and the special all path the code 0, and tableFor turns a code back into a
 * table name. The helper builds eight tables whose uniqueness rules decide whether a repeated key
 * replaces the stored row or fails. An upgrade drops and recreates every table and raises a static
 * flag that callers can read and clear.
 */
package com.welrerio.bwcompanion.tracker.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Content provider over the app's SQLite database: members, groups, group memberships, device
 * info, watch contacts, safe zones, smart messages and events. The authority is the value of the
 * string resource ugs_db_provider_name; it is a constant here because the URIs are static.
 */
public class UgsDBProvider extends ContentProvider {

	/**
	 * Every exported URI and the matcher are built from this value, so it has to equal the
	 * authority the provider is registered under.
	 */
	public static final String AUTHORITY = "com.sprint.watchmego.provider";

	private static final String DATABASE_NAME = "ugs.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, and
	 * onUpgrade drops every table along with its data.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_MEMBERS = "members";
	private static final String TABLE_GROUPS = "groups_info";
	private static final String TABLE_GROUP_MEMBERS = "group_members";
	private static final String TABLE_DEVICE_INFO = "device_info";
	private static final String TABLE_CONTACTS = "contacts";
	private static final String TABLE_SAFE_ZONES = "safe_zones";
	private static final String TABLE_SMART_MESSAGING = "smart_messaging";
	private static final String TABLE_EVENTS = "events";

	private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

	public static final Uri MEMBERS_URI = Uri.withAppendedPath(BASE_URI, "members");
	/**
	 * These aliases are the same Uri object, so each matches code 1 and the members table.
	 */
	public static final Uri MEMBER_URI = MEMBERS_URI;
	public static final Uri CONTENT_URI_MEMBERS = MEMBERS_URI;
	public static final Uri MEMBER_CONTENT_URI = MEMBERS_URI;

	/**
	 * The path is groups but the table is groups_info; only their shared index in PATHS and TABLES
	 * links the two.
	 */
	public static final Uri GROUPS_URI = Uri.withAppendedPath(BASE_URI, "groups");
	public static final Uri GROUP_URI = GROUPS_URI;
	public static final Uri GROUP_CONTENT_URI = GROUPS_URI;

	public static final Uri GROUP_MEMBERS_URI = Uri.withAppendedPath(BASE_URI, "group_members");
	public static final Uri GROUP_MEMBER_URI = GROUP_MEMBERS_URI;

	public static final Uri DEVICE_INFO_URI = Uri.withAppendedPath(BASE_URI, "device_info");
	public static final Uri CONTACT_URI = Uri.withAppendedPath(BASE_URI, "contacts");
	public static final Uri SAFE_ZONE_URI = Uri.withAppendedPath(BASE_URI, "safe_zones");

	public static final Uri SMART_MESSAGING_URI = Uri.withAppendedPath(BASE_URI, "smart_messaging");
	public static final Uri MESSAGE_URI = SMART_MESSAGING_URI;

	public static final Uri EVENTS_URI = Uri.withAppendedPath(BASE_URI, "events");

	/**
	 * Delete with this URI empties every table.
	 */
	public static final Uri ALL_DATA_URI = Uri.withAppendedPath(BASE_URI, "all");

	private static final int CODE_ALL = 0;
	/**
	 * TABLES and PATHS must stay index-aligned. Path PATHS[i] is registered with code i+1, and
	 * tableFor reads TABLES[code - 1]. For example, groups gets code 2 and resolves to TABLES[1],
	 * which is groups_info. Reordering one array without the other sends every access to the wrong
	 * table.
	 */
	private static final String[] TABLES = { TABLE_MEMBERS, TABLE_GROUPS, TABLE_GROUP_MEMBERS, TABLE_DEVICE_INFO,
			TABLE_CONTACTS, TABLE_SAFE_ZONES, TABLE_SMART_MESSAGING, TABLE_EVENTS };
	private static final String[] PATHS = { "members", "groups", "group_members", "device_info", "contacts",
			"safe_zones", "smart_messaging", "events" };

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		URI_MATCHER.addURI(AUTHORITY, "all", CODE_ALL);
		for (int i = 0; i < PATHS.length; i++) {
			URI_MATCHER.addURI(AUTHORITY, PATHS[i], i + 1);
		}
	}

	/**
	 * Set when an older database was upgraded; the application then re-syncs the data and clears
	 * it.
	 */
	private static volatile boolean upgradePending = false;

	private DatabaseHelper dbHelper;

	public static boolean isUpgradePending() {
		return upgradePending;
	}

	public static void setUpgradePending(boolean pending) {
		upgradePending = pending;
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		// Opened here, before the application starts, so an upgrade is known when it asks.
		dbHelper.getWritableDatabase();
		return true;
	}

	private static String tableFor(Uri uri) {
		int code = URI_MATCHER.match(uri);
		// Rejects both -1 for an unknown path and 0 for the all path. As a result, only delete
		// accepts ALL_DATA_URI; query, insert, update and getType throw for it.
		if (code < 1) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return TABLES[code - 1];
	}

	private void notifyChange(Uri uri) {
		// A null observer argument means every observer registered on the URI is told, including
		// cursors returned by query.
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = tableFor(uri);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to the request URI, so the notifyChange calls in the write methods reach
		// it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// For example, a groups URI yields vnd.android.cursor.dir/vnd. followed by AUTHORITY and
		// .groups_info; every type returned is a directory type.
		return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + tableFor(uri);
	}

	/**
	 * Smart messages are inserted with insertOrThrow, so a duplicate message_id throws
	 * SQLiteConstraintException. The returned URI ends in the new row id.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = tableFor(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowId;
		if (TABLE_SMART_MESSAGING.equals(table)) {
			rowId = db.insertOrThrow(table, null, values);
		} else {
			// SQLiteDatabase.insert returns -1 instead of throwing when a row cannot be stored.
			rowId = db.insert(table, null, values);
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, rowId);
	}

	/**
	 * All rows go in one transaction. A smart message whose message_id is already stored is
	 * skipped, so a sync that overlaps stored messages keeps the rest. Returns the rows inserted.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
		String table = tableFor(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		// One transaction commits the whole batch at once, and an exception that escapes the loop
		// rolls back every row inserted so far.
		db.beginTransaction();
		try {
			for (ContentValues values : valuesArray) {
				try {
					// Every table goes through insertOrThrow, but only smart_messaging has a plain
					// UNIQUE key. In the other tables a repeated unique key replaces the old row
					// and still counts. Example: three messages where one message_id is already
					// stored return 2.
					if (db.insertOrThrow(table, null, values) != -1) {
						count++;
					}
				} catch (SQLiteConstraintException e) {
					// already stored
				}
			}
			// Reached only when no exception other than a constraint failure left the loop.
			// Otherwise endTransaction rolls back and the exception propagates.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyChange(uri);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = tableFor(uri);
		int count = dbHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		// Checked before tableFor, which would reject code 0.
		if (URI_MATCHER.match(uri) == CODE_ALL) {
			for (String table : TABLES) {
				// A null where clause empties the table, so the selection and its arguments passed
				// in play no part here.
				count += db.delete(table, null, null);
			}
			// Observers are told on each table's path rather than on ALL_DATA_URI, so cursors
			// opened on those URIs see the wipe.
			for (String path : PATHS) {
				notifyChange(Uri.withAppendedPath(BASE_URI, path));
			}
			return count;
		}
		count = db.delete(tableFor(uri), selection, selectionArgs);
		notifyChange(uri);
		return count;
	}

	static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// m_id is unique with ON CONFLICT REPLACE, so inserting a member already stored
			// replaces the whole row, under a new _id unless one is given. A null m_device_type is
			// stored as 0.
			db.execSQL("CREATE TABLE " + TABLE_MEMBERS + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "m_id TEXT UNIQUE ON CONFLICT REPLACE, "
					+ "m_name TEXT, m_status TEXT, m_phone TEXT, m_mac TEXT, m_model TEXT, m_email TEXT, "
					+ "m_photo_url TEXT, m_token TEXT, m_age TEXT, m_gender TEXT, m_type TEXT, "
					+ "m_device_type INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0, "
					+ "m_device_id TEXT, m_created_by TEXT, m_parent_nick_name TEXT)");
			db.execSQL("CREATE TABLE " + TABLE_GROUPS + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "group_id TEXT UNIQUE ON CONFLICT REPLACE, "
					+ "group_name TEXT, group_admin_id TEXT, group_photo_url TEXT)");
			// One row per member and group pair; inserting the same pair again replaces the old
			// row.
			db.execSQL("CREATE TABLE " + TABLE_GROUP_MEMBERS + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "m_id TEXT, group_id TEXT, "
					+ "UNIQUE (m_id, group_id) ON CONFLICT REPLACE)");
			db.execSQL("CREATE TABLE " + TABLE_DEVICE_INFO + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "m_device_id TEXT UNIQUE ON CONFLICT REPLACE, "
					+ "software_version TEXT, sw_sync_status TEXT, sw_sync_time INTEGER, "
					+ "config_desired_interval INTEGER, config_reported_interval INTEGER, "
					+ "config_desired_version TEXT, config_reported_version TEXT, "
					+ "config_desired_days TEXT, config_reported_days TEXT, "
					+ "config_desired_start_time TEXT, config_reported_start_time TEXT, "
					+ "config_desired_end_time TEXT, config_reported_end_time TEXT)");
			// Contacts have no integer key. _id is text supplied with the values, and a repeated
			// _id replaces the row.
			db.execSQL("CREATE TABLE " + TABLE_CONTACTS + " ("
					+ "_id TEXT UNIQUE ON CONFLICT REPLACE, "
					+ "contact_device_id TEXT, contacts_name TEXT, contact_number TEXT, "
					+ "contact_priority INTEGER, contact_type TEXT)");
			// A null address is stored as an empty string.
			db.execSQL("CREATE TABLE " + TABLE_SAFE_ZONES + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "m_device_id TEXT, sz_id TEXT UNIQUE ON CONFLICT REPLACE, sz_type TEXT, name TEXT, "
					+ "address TEXT NOT NULL ON CONFLICT REPLACE DEFAULT '', "
					+ "latitude REAL, longitude REAL, radius REAL)");
			// message_id has a plain UNIQUE, so a duplicate fails instead of replacing. insert and
			// bulkInsert above depend on this failure.
			db.execSQL("CREATE TABLE " + TABLE_SMART_MESSAGING + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "message_id TEXT UNIQUE, file_id TEXT, file_type INTEGER, "
					+ "from_user_id TEXT, to_user_id TEXT, time INTEGER, message_text TEXT, "
					+ "file_path TEXT, status INTEGER, file_duration TEXT, file_size INTEGER)");
			db.execSQL("CREATE TABLE " + TABLE_EVENTS + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "timestamp INTEGER, m_id TEXT, m_name TEXT, timezone TEXT, category TEXT, "
					+ "event_type TEXT, message TEXT, duration TEXT, group_id TEXT, ext_d1 TEXT, ext_d2 TEXT, "
					+ "seen INTEGER, latitude REAL, longitude REAL, battery INTEGER, signal INTEGER, "
					+ "charging_state INTEGER)");
		}

		/**
		 * The data is rebuilt from the server, so the tables are recreated and the application is
		 * told to re-sync.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every table and its data are dropped. The flag is set only after onCreate has
			// rebuilt the schema.
			for (String table : TABLES) {
				db.execSQL("DROP TABLE IF EXISTS " + table);
			}
			onCreate(db);
			setUpgradePending(true);
		}
	}
}

/*
 * Stores, updates, queries and deletes smart message rows through the provider at
 * UgsDBProvider.SMART_MESSAGING_URI, matching rows by time, by file_id, or by a contact who is
 * either sender or recipient. Incoming broadcasts reach receiveAudioMessage through the static
 * MessageBroadcastListener. It saves type 13 messages, starting a notification thread, and then
 * queues the audio download. registerListener attaches a content observer that forwards table
 * changes until unregisterListener removes it. The values field is shared by the insert paths,
 * while lastRowId and messageListener are static and so shared by every manager.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import app.core.wearable.device.state.AppPreferences;

import com.welrerio.bwcompanion.tracker.db.UgsDBProvider;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.welrerio.warecommgr.listener.CallbackRegistry;
import com.welrerio.warecommgr.listener.UriActionListener;

import java.util.ArrayList;

/**
 * The SmartMessagingManager class manages insert and update the message. 
 */
public class SmartMessagingManager {

	// Positions of the columns in the list passed to toContentValues.
	public static int messageIdIndex = 0;
	public static int fileIdIndex = 1;
	public static int fileTypeIndex = 2;
	public static int fromUserIdIndex = 3;
	public static int toUserIdIndex = 4;
	public static int timeIndex = 5;
	public static int messageTextIndex = 6;
	public static int filePathIndex = 7;
	public static int statusIndex = 8;
	public static int fileDurationIndex = 9;
	public static int fileSizeIndex = 10;
	String smartMessagingDir = Environment.getExternalStoragePublicDirectory("SmartMessaging").toString();

	static String voiceMessageDir = "/Voice_Msg";
	private NotificationHelper notificationHelper;
	MessageChangeListener listener;

	/**
	 * Copied from messageTextIndex (6) when the class loads, so later changes to messageTextIndex
	 * do not reach it.
	 */
	public static int textIndex = messageTextIndex;

	/**
	 * Shared scratch values for inserts: toContentValues writes into it and insertMessageRecord
	 * replaces it with a new object.
	 */
	ContentValues values = new ContentValues();
	private ContentObserver messageObserver;
	private static UriActionListener messageListener;	

	/**
	 * Static and shared by every manager; stays 0 until loadLastRowId finds a row.
	 */
	private static int lastRowId = 0;

	/**
	 * Sets the status of every row whose time equals the given value and returns how many rows
	 * changed, 0 when none match.
	 */
	public static int updateStatusByTime(Context context, String time, int status) {
		ContentValues smartContentValues = new ContentValues();
		smartContentValues.put("status", status);
		return context.getContentResolver().update(UgsDBProvider.SMART_MESSAGING_URI, smartContentValues, "time=?",
				new String[] { time });
	}

	/**
	 * Keeps at most one observer per manager: any earlier one is unregistered before the new one
	 * is registered, and the listener is stored first so the observer has a target once it starts
	 * reporting.
	 */
	public void registerListener(Context context, MessageChangeListener lsr) {
		listener = lsr;
		if (messageObserver != null) {
			context.getContentResolver().unregisterContentObserver(messageObserver);
		}
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, and changes are delivered there; true also reports changes to descendant URIs.
		messageObserver = new MessageContentObserver(new Handler());
		context.getContentResolver().registerContentObserver(UgsDBProvider.SMART_MESSAGING_URI, true, messageObserver);
	}

	/** Stops the change reports that registerListener started. */
	public void unregisterListener(Context context) {
		if (messageObserver != null) {
			context.getContentResolver().unregisterContentObserver(messageObserver);
			messageObserver = null;
		}
	}

	/**
	 * Keeps the _id of the last row the cursor returns; a null or empty cursor leaves lastRowId at
	 * its previous value.
	 */
	public void loadLastRowId(Context context, String userId) {
		String[] projection = new String[] { "_id" };
		String[] selectedArgs = new String[] { userId, userId };

		Cursor cursor = context.getContentResolver().query(
				UgsDBProvider.SMART_MESSAGING_URI,
				projection,
				"from_user_id=? OR to_user_id=? AND _id = (SELECT MAX(_id)  FROM smart_messaging)", selectedArgs, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				lastRowId = cursor.getInt(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
	}

	// Register broadcast listener with Warecomm.
	public void registerBroadcastListener(Context context) {
		// The listener is created only once, with the first manager and context passed here; later
		// calls re-register that same object under both commands.
		if (messageListener == null) {
			messageListener = new MessageBroadcastListener(this, context);
		}
		CallbackRegistry.registerUriListener(messageListener, new String[] { "com.welrerio.wearable.SMART_MESSAGE",
				"com.welrerio.wearable.SMART_MESSAGE_SENT" });
	}

	public Uri insertMessage(Context context, ArrayList<String> data) {
		return insertValues(context, toContentValues(data));
	}

	public int getLastRowId() {
		return lastRowId;
	}

	public void sendMessage(Context context, String fromEmail) {
		// Fetches the NotificationHelper singleton on each call and shows a notification for the
		// given sender, passing code 14.
		notificationHelper = NotificationHelper.getInstance(context);
		notificationHelper.showNotification(context, fromEmail, null, 14);
	}

	// Stores an incoming audio message and queues its file for download.
	public void receiveAudioMessage(Bundle bundle, Context context) {
		int fileType = bundle.getInt("fileType");
		String messageFileUrl = bundle.getString("messageFileUrl");
		// The raw path is kept as given and the current user token is appended as the ugs_token
		// query parameter, giving the download URL.
		Uri fileUrl = new Uri.Builder().encodedPath(messageFileUrl)
				.appendQueryParameter("ugs_token", AppPreferences.getCurrentUsrToken(context)).build();

		String downloadUrl = fileUrl.toString();

		// The last path segment names the local file; for example, a/b/voice.3gp gives title
		// voice.3gp and filePath /sdcard/SmartMessaging/Audio/voice.3gp.
		String[] name = messageFileUrl.split("/");
		String title = name[name.length - 1];
		String filePath = "/sdcard/SmartMessaging/Audio/" + title;

		// The row is stored before the download is queued; saveIncomingMessage stores only file
		// type 13, while the download is queued for any type whose URL is not blank.
		saveIncomingMessage(context, bundle, filePath);

		// Add the file to the download queue.
		if (!CommonUtils.isBlank(downloadUrl)) {
			AudioDownloadHelper.enqueue(context, downloadUrl, "SmartMessaging/Audio", title, fileType,
					bundle.getString("fileId"));
		}
	}

	/**
	 * Rows at status 2 or 4 are set back to 0, and rows at status 8 become 22.
	 */
	public static void resetPendingStatuses(Context context) {
		ContentValues smartContentValues = new ContentValues();
		smartContentValues.put("status", 0);
		// The two updates touch disjoint status sets (2 and 4, then 8), so their order does not
		// change the result.
		String[] selectionArgs = { String.valueOf(2), String.valueOf(4) };
		context.getContentResolver().update(UgsDBProvider.SMART_MESSAGING_URI, smartContentValues,
				"status=? OR status=?", selectionArgs);

		ContentValues messageErrorContentValues = new ContentValues();
		messageErrorContentValues.put("status", 22);
		String[] errorSelectionArgs = { String.valueOf(8) };
		context.getContentResolver().update(UgsDBProvider.SMART_MESSAGING_URI, messageErrorContentValues,
				"status=?", errorSelectionArgs);
	}

	/**
	 * Does nothing when context is null; every row with a matching time value gets the new status.
	 */
	public void updateStatus(Context context, int status, String time) {
		ContentValues smartContentValues = new ContentValues();
		smartContentValues.put("status", status);
		if (context != null) {
			context.getContentResolver().update(UgsDBProvider.SMART_MESSAGING_URI, smartContentValues, "time=?",
					new String[] { time });
		}
	}

	/**
	 * Writes status, file_id and message_text on the rows matched by time; a null context skips
	 * the update.
	 */
	public void updateFileAndText(Context context, int status, String filePath, String messageText, String time) {
		ContentValues smartContentValues = new ContentValues();
		smartContentValues.put("status", status);
		smartContentValues.put("file_id", filePath);
		smartContentValues.put("message_text", messageText);
		if (context != null) {
			context.getContentResolver().update(UgsDBProvider.SMART_MESSAGING_URI, smartContentValues, "time=?",
					new String[] { time });
		}
	}

	public void updateFileInfoByFileId(Context context, int status, String filePath, String fileDuration,
			int fileSize, String fileId) {
		ContentValues smartContentValues = new ContentValues();
		smartContentValues.put("file_path", filePath);
		smartContentValues.put("status", status);
		// A null fileDuration leaves the stored duration and size untouched, so only the path and
		// status change.
		if (fileDuration != null) {
			smartContentValues.put("file_duration", fileDuration);
			smartContentValues.put("file_size", fileSize);
		}
		if (context != null) {
			context.getContentResolver().update(UgsDBProvider.SMART_MESSAGING_URI, smartContentValues,
					"file_id=?", new String[] { fileId });
		}
	}

	/**
	 * Returns the new row's URI, or null when the provider throws SQLiteConstraintException, so
	 * callers must handle null.
	 */
	public Uri insertValues(Context context, ContentValues values) {
		try {
			return context.getContentResolver().insert(UgsDBProvider.SMART_MESSAGING_URI, values);
		} catch (SQLiteConstraintException e) {
			return null;
		}
	}

	/**
	 * SmartMessage2 getters map to columns by name: getMessageId to message_id,
	 * getFileId to file_id, getFileType to file_type, getFromUserId to from_user_id, getToUserId to
	 * to_user_id. File type 14 stores status 1, and every other type stores 22. Returns the rows
	 * inserted, or 0 on a constraint violation. An empty list inserts nothing.
	 */
	public static int bulkInsertMessages(Context context, ArrayList<SmartMessage2> messages) {
		int totalNumberOfItems = messages.size();
		ContentValues[] allValues = new ContentValues[messages.size()];

		for (int i = 0; i < totalNumberOfItems; i++) {
			// Only these seven columns and status are set; file_path, file_duration and file_size
			// are not put for bulk rows.
			allValues[i] = new ContentValues();
			SmartMessage2 message = messages.get(i);
			int messageFileType = message.getFileType();

			allValues[i].put("message_id", message.getMessageId());
			allValues[i].put("file_id", message.getFileId());
			allValues[i].put("file_type", messageFileType);
			allValues[i].put("from_user_id", message.getFromUserId());
			allValues[i].put("to_user_id", message.getToUserId());
			allValues[i].put("time", message.getTime());
			allValues[i].put("message_text", message.getMessageText());

			if (messageFileType == 14) {
				allValues[i].put("status", 1);
			} else {
				allValues[i].put("status", 22);
			}
		}
		try {
			return context.getContentResolver().bulkInsert(UgsDBProvider.SMART_MESSAGING_URI, allValues);
		} catch (SQLiteConstraintException e) {
			return 0;
		}
	}

	/**
	 * Sets the status of every row with this file_id and returns how many rows changed.
	 */
	public static int updateStatusByFileId(Context context, String fileId, int status) {
		ContentValues smartContentValues = new ContentValues();
		smartContentValues.put("status", status);
		return context.getContentResolver().update(UgsDBProvider.SMART_MESSAGING_URI, smartContentValues,
				"file_id=?", new String[] { fileId });
	}

	/*
	 * This method converts the corresponding data in the incoming array to the corresponding things required by the
	 * database.
	 */
	public ContentValues toContentValues(ArrayList<String> data) {
		// Each column takes the list entry at its index constant, for example file_type from
		// data.get(2) and status from data.get(8). The values go into the shared field, so keys
		// from earlier calls stay until they are overwritten. A list with fewer than 11 entries
		// makes get throw; the exception is printed and the keys put so far are returned.
		try {
			values.put("message_id", data.get(messageIdIndex));
			values.put("file_id", data.get(fileIdIndex));
			values.put("file_type", data.get(fileTypeIndex));
			values.put("from_user_id", data.get(fromUserIdIndex));
			values.put("to_user_id", data.get(toUserIdIndex));
			values.put("time", data.get(timeIndex));
			values.put("message_text", data.get(messageTextIndex));
			values.put("file_path", data.get(filePathIndex));
			values.put("status", data.get(statusIndex));
			values.put("file_duration", data.get(fileDurationIndex));
			values.put("file_size", data.get(fileSizeIndex));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return values;
	}

	public Cursor queryMessages(Context context, String projection, String recipientId, int messageCount) {
		String[] selectionArgs = new String[] { recipientId, recipientId };
		// Refreshes the static lastRowId, which in this method only feeds the debug log.
		loadLastRowId(context, recipientId);
		String querySortOrder;
		// With messageCount 0 at most 100 rows are returned, starting at the contact's row count
		// minus 100 and clamped at 0. For example, 250 matching rows give "LIMIT 150 , 100". Any
		// other count returns all matching rows.
		if (messageCount == 0) {
			int rowCount = 0;
			Cursor countCursor = context.getContentResolver().query(UgsDBProvider.SMART_MESSAGING_URI,
					new String[] { "_id" }, "from_user_id=? OR to_user_id=?", selectionArgs, null);
			if (countCursor != null) {
				rowCount = countCursor.getCount();
				countCursor.close();
			}
			int startingRowID = rowCount - 100;
			if (startingRowID < 0) {
				startingRowID = 0;
			}
			TrackerLog.debug("DBHelper", "smartMessagingQuery startingRowID : " + startingRowID + " - getLastRowID : "
					+ getLastRowId());
			querySortOrder = "time ASC LIMIT " + startingRowID + " , 100";
		} else {
			querySortOrder = "time ASC";
		}
		// A null projection returns every column; a row matches when the contact is either sender
		// or recipient.
		return context.getContentResolver().query(UgsDBProvider.SMART_MESSAGING_URI, null,
				"from_user_id=? OR to_user_id=?", selectionArgs,
				querySortOrder);
	}

	public void saveIncomingMessage(Context context, Bundle bundle, String filePath) {
		int messageFileType = bundle.getInt("fileType");
		// Setters map by name: messageId holds msgId, fileId holds fileId, fromUserId holds from,
		// toUserId holds to, fileType holds the file type. timeStamp must be numeric text, or
		// parseLong throws. The notification thread starts only after the insert.
		if (messageFileType == 13) {
			// Insert the message into the database.
			SmartMessage2 message = new SmartMessage2();
			message.setMessageId(bundle.getString("msgId"));
			message.setFilePath(filePath);
			message.setMessageText(bundle.getString("messageFileUrl"));
			message.setFileId(bundle.getString("fileId"));
			message.setFromUserId(bundle.getString("from"));
			message.setToUserId(bundle.getString("to"));
			message.setTime(Long.parseLong(bundle.getString("timeStamp")));
			message.setFileType(messageFileType);
			message.setStatus(0);
			message.setFileDuration(null);
			message.setFileSize(0);
			// The insert result is not checked, so the notification thread starts even when the
			// insert returns null.
			insertMessageRecord(context, message);
			MessageReceiveThread receiveSmartMessage = new MessageReceiveThread(this, context, bundle);
			receiveSmartMessage.start();
		}
	}

	/**
	 * Builds fresh values from the message's getters and replaces the shared values field, so a
	 * later toContentValues call fills this new object; returns null on a constraint violation.
	 */
	public Uri insertMessageRecord(Context context, SmartMessage2 message) {
		// This is the inverse of the mapping in saveIncomingMessage. Status 0 becomes the
		// stored status.
		values = new ContentValues();
		values.put("message_id", message.getMessageId());
		values.put("file_id", message.getFileId());
		values.put("file_type", message.getFileType());
		values.put("from_user_id", message.getFromUserId());
		values.put("to_user_id", message.getToUserId());
		values.put("time", message.getTime());
		values.put("message_text", message.getMessageText());
		values.put("file_path", message.getFilePath());
		values.put("status", message.getStatus());
		values.put("file_duration", message.getFileDuration());
		values.put("file_size", message.getFileSize());
		return insertValues(context, values);
	}

	/**
	 * Clearing the static field lets the next registerBroadcastListener create a listener bound to
	 * that caller's manager and context.
	 */
	public void unregisterBroadcastListener() {
		if (messageListener != null) {
			CallbackRegistry.unregisterUriListener(messageListener);
			messageListener = null;
		}
	}

	/**
	 * Deletes every row where the contact is sender or recipient and returns the number deleted.
	 */
	public static int deleteMessages(Context context, String recipientId) {
		String[] selectionArgs = new String[] { recipientId, recipientId };
		return context.getContentResolver().delete(UgsDBProvider.SMART_MESSAGING_URI,
				"from_user_id=? OR to_user_id=?", selectionArgs);
	}

	public interface MessageChangeListener {
		void onMessageChanged(boolean selfChange, Uri uri);
	}

	class MessageContentObserver extends ContentObserver {

		public MessageContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Forwards the changed URI to the listener stored by registerListener, with true as
			// the first argument.
			listener.onMessageChanged(true, uri);
		}
	}
}

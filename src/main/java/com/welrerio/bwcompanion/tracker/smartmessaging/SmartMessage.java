/*
 * Plain holder for one smart_messaging row, filled by fromCursor from the cursor's current row,
 * looking up each column by name.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.database.Cursor;

public class SmartMessage {
	public String messageId;
	public String fileId;
	public int fileType;
	public String filePath;
	public String fromUserId;
	public String toUserId;
	public String time;
	public String messageText;
	public int status;
	public String fileDuration;
	public String fileSize;

	/**
	 * Reads the row the cursor currently points at, so the caller must move the cursor first.
	 * file_type and status are read as strings and parsed, so a null or non-numeric value throws
	 * NumberFormatException.
	 */
	public static final SmartMessage fromCursor(Cursor c) {
		SmartMessage message = new SmartMessage();

		message.messageId = c.getString(c.getColumnIndex("message_id"));
		message.fileId = c.getString(c.getColumnIndex("file_id"));
		message.fileType = Integer.parseInt(c.getString(c.getColumnIndex("file_type")));
		message.filePath = c.getString(c.getColumnIndex("file_path"));
		message.fromUserId = c.getString(c.getColumnIndex("from_user_id"));
		message.toUserId = c.getString(c.getColumnIndex("to_user_id"));
		message.time = c.getString(c.getColumnIndex("time"));
		message.messageText = c.getString(c.getColumnIndex("message_text"));
		message.status = Integer.parseInt(c.getString(c.getColumnIndex("status")));
		message.fileDuration = c.getString(c.getColumnIndex("file_duration"));
		message.fileSize = c.getString(c.getColumnIndex("file_size"));
		return message;
	}
}

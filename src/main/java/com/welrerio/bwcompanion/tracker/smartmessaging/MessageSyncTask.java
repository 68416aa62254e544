/*
 * Fetches one user's message history with the supervisor over a time window from the web service,
 * page by page in the background, and stores text and audio messages through
 * SmartMessagingManager. onPreExecute shows a non-cancelable progress dialog and calls
 * onSyncStarted, doInBackground loops over the pages, and onPostExecute dismisses the dialog and
 * passes the stored count to onSyncFinished. The context is held weakly: if it is already
 * collected, the background step returns 0 and onPostExecute returns before the callback. The
 * last-sync time is saved only when a short page ends the loop, not when a request fails.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import app.connection.MessageKeys;
import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;
import app.core.wearable.device.state.AppPreferences;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.sprint.watchmego.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageSyncTask  extends AsyncTask<Void, Void, Integer> {
	private long startTimestamp;
	private long endTimestamp;
	private String userId;
	private WeakReference<Context> contextRef;
	private ProgressDialog progressDialog;
	private SyncCallback callback = null;

	public interface SyncCallback {
		void onSyncStarted();
		void onSyncFinished(int totalSynced);
	}

	public MessageSyncTask(
			Context context,
			SyncCallback callback,
			String userId,
			long startTimestamp,
			long endTimestamp) {
		contextRef = new WeakReference<Context>(context);
		this.userId = userId;
		this.startTimestamp = startTimestamp;
		this.endTimestamp = endTimestamp;
		this.callback = callback;
	}

	/**
	 * Sends the time range, the two flags and the same two-element array of the user's and the
	 * supervisor's ids under both the to and from keys. On JSONException the partly built object
	 * is still returned.
	 */
	private JSONObject buildRequestBody(Context context) {
		JSONObject json = new JSONObject();
		try {
			final JSONObject timeJson = new JSONObject()
					.put(MessageKeys.fromKey, startTimestamp)
					.put(MessageKeys.toKey, endTimestamp);
			final JSONObject flagsJson = new JSONObject()
					.put(MessageKeys.isPopulateMessageFileKey, true)
					.put(MessageKeys.isFromOrToKey, false);
			JSONArray usersJson = new JSONArray()
					.put(userId)
					.put(UgsDBHelper.getSupervisorId(context));
			json.put(MessageKeys.timeKey, timeJson)
					.put(MessageKeys.flagsKey, flagsJson)
					.put(MessageKeys.toKey, usersJson)
					.put(MessageKeys.fromKey, usersJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	protected Integer doInBackground(Void... voids) {
		Context context = contextRef.get();
		return context != null ? syncAllMessages(context) : 0;
	}

	/**
	 * Runs on the main thread right after execute, so the context must still be reachable and is
	 * used to build the dialog, created once per task.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(contextRef.get());
			progressDialog.setMessage(contextRef.get().getString(R.string.syncing_messages));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		if (callback != null)
			callback.onSyncStarted();
	}

	/**
	 * The context is cast to Activity, so the task must be created with an Activity; the dialog is
	 * only dismissed while that activity is not finishing.
	 */
	@Override
	protected void onPostExecute(Integer number) {
		super.onPostExecute(number);
		if (contextRef.get() == null)
			return;
		final Activity activity = (Activity) contextRef.get();
		if (progressDialog != null
				&& activity != null
				&& !activity.isFinishing()
				&& progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (callback != null)
			callback.onSyncFinished(number);
	}

	/**
	 * Builds the search URL with the user token, a limit of 50, sort -1 and a skip value.
	 * syncAllMessages passes the running count of messages seen, not a page number, so the third
	 * request of full pages skips 100.
	 */
	private String fetchPage(Context context, int page) {
		HashMap<String, String> params = new HashMap<>();
		String token = AppPreferences.getCurrentUsrToken(context);
		params.put("ugs_token", token);
		params.put(MessageKeys.limitKey, Integer.toString(50));
		params.put(MessageKeys.sortKey, Integer.toString(-1));
		params.put(MessageKeys.skipKey, Integer.toString(page));
		return ServiceUrls.buildMessagesSearchUrl(context, params);
	}

 	/**
 	 * totalSync adds up what bulkInsertMessages reports, not how many messages the server
 	 * returned. A non-200 reply stops the loop and returns the count so far. Example: pages of 50,
 	 * 50 and 12 use skips 0, 50 and 100, and the 12-entry page saves endTimestamp and ends the
 	 * loop.
 	 */
 	private int syncAllMessages(Context context) {
	    int totalSync = 0;
	    for (int offset = 0; ; ) {
			String url = fetchPage(context, offset);
	        TrackerInfo info = WebServiceJson.postJsonObject(context, url, buildRequestBody(context));
	        if (200 != info.getCode()) {
	            return totalSync;
	        }
            ArrayList<SmartMessage2> syncedMessages = parseMessages(context, info);
	        if (syncedMessages != null && syncedMessages.size() > 0) {
	            totalSync += SmartMessagingManager.bulkInsertMessages(context, syncedMessages);
	        }
	        // a page smaller than the limit is the last one; the page size counts every message
	        // returned, including the file types parseMessages drops
	        JSONArray page = info.getData().optJSONArray(MessageKeys.dataKey);
	        // A reply with no data array gives a size of 0, which also counts as the last page.
	        int pageSize = page != null ? page.length() : 0;
	        if (pageSize < 50) {
	            AppPreferences.setLastMsgSyncTime(context, userId, endTimestamp);
	            return totalSync;
	        }
			offset += pageSize;
	    }
	}

	/**
	 * Only file types 13 and 14 are kept, and other types are dropped. A message that throws a
	 * JSONException or NumberFormatException is skipped and parsing goes on with the rest. The result is never null.
	 */
	public ArrayList<SmartMessage2> parseMessages(Context context,
                                                 TrackerInfo tInfo) {
        ArrayList<SmartMessage2> synced = new ArrayList<>();
		try {
			// A missing data array lands in the outer catch, so an empty list is returned.
			JSONArray messagesArray = tInfo.getData().getJSONArray(MessageKeys.dataKey);
			for (int i = 0; i < messagesArray.length(); ++i) {
				try {
				JSONObject o = messagesArray.getJSONObject(i);
				// A non-numeric fileType throws NumberFormatException, and the message is skipped.
				int fileType = Integer.valueOf(o.getString("fileType"));
                SmartMessage2 m = new SmartMessage2();
				switch (fileType) {
					// audio message
					case 13: {
						m.setFileId(o.getString("fileId"));
						m.setMessageId(o.getString("msgId"));
						m.setFileType(fileType);
						m.setFromUserId(o.getString("from"));
						m.setToUserId(o.getString("to"));
						m.setTime(o.getLong("time"));
						m.setMessageText(o.getJSONObject("messageFile").getString("url"));
                        synced.add(m);
						break;
					}
					// text message
					case 14: {
						m.setMessageId(o.getString("msgId"));
						m.setFileType(fileType);
						m.setFromUserId(o.getString("from"));
						m.setToUserId(o.getString("to"));
						m.setTime(o.getLong("time"));
						// A text message without a "text" field is stored with an empty string
						// instead of being skipped.
						m.setMessageText(o.optString("text", ""));
                        synced.add(m);
					}
				}
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return synced;
	}

}

/*
 * Downloads audio files one at a time through the system DownloadManager, with all state held in
 * static fields. enqueue adds a request to a shared FIFO queue and starts it only when nothing is
 * queued. startDownload hands the request to DownloadManager, records a status for the owner key
 * and registers a completion receiver. When that receiver sees the download succeed or fail, it
 * reports the file info through SmartMessagingManager, and dispatchNext starts the next queued
 * request. stop clears the queue and unregisters the latest receiver.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioDownloadHelper {

    /**
     * The head is the download in progress and stays queued until dispatchNext polls it, so
     * enqueue treats a non-empty queue as busy.
     */
    private static Queue<DownloadRequest> requestQueue = new LinkedBlockingQueue<DownloadRequest>();
    private static String TAG = "AudioDownloadHelper";
    private static DownloadManager downloadManager;
    private static DownloadCompleteReceiver receiver;
    /**
     * The request at the queue head that was last started; dispatchNext advances only when the
     * polled head is this same object.
     */
    private static DownloadRequest currentRequest;

    public static void enqueue(Context context, String url, String folderName, String
            fileName, int audioMessage, String smrtMsgReqId) {

        DownloadRequest req = new DownloadRequest();
        req.context = context;
        req.url = url;
        req.folder = folderName;
        req.fileName = fileName;
        req.kind = audioMessage;
        req.ownerKey = smrtMsgReqId;

        // Peeking before adding is what detects an idle queue. Example: enqueue A on an empty
        // queue starts A and leaves [A]; enqueue B then peeks A, so B waits as [A, B] until A's
        // completion polls A and starts B.
        currentRequest = requestQueue.peek();
        if (currentRequest == null) {
            currentRequest = req;
            startDownload(currentRequest.context, currentRequest.url, currentRequest.folder, currentRequest.fileName, currentRequest
                    .kind, currentRequest.ownerKey);
        }
        requestQueue.add(req);
    }

    private static void startDownload(Context context, String url, String folderName, String
            fileName, int audioMessage, String smrtMsgReqId) {

        // Kept in a static field that each new download replaces; each receiver holds its own
        // reference.
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // Creating download request
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The download is hidden from the Downloads UI and shows no notification. The file is
        // saved under the public external directory named by folderName (given as a file URI:
        // since API 29 the public-directory call takes only the standard directories).
        request.setVisibleInDownloadsUi(false);
        request.setNotificationVisibility
                (DownloadManager.Request.VISIBILITY_HIDDEN);
        File folder = Environment.getExternalStoragePublicDirectory(folderName);
        folder.mkdirs();
        request.setDestinationUri(Uri.fromFile(new File(folder, fileName)));


        // Enqueue a new download request.
        long downloadId = downloadManager.enqueue(request);
        // The status is written only when DownloadManager returned a positive id.
        if (downloadId > 0) {
            int status = 8;
            SmartMessagingManager.updateStatusByFileId(context, smrtMsgReqId, status);
        }
        // Register receiver for when a download is completed.
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The path sent with the result is the destination file under folderName.
        String filePath = new File(folder, fileName).getAbsolutePath();
        // The receiver registers itself in its constructor; only the newest one is kept here for
        // stop.
        receiver = new DownloadCompleteReceiver(context, intentFilter, downloadManager, smrtMsgReqId, filePath);
    }

    /**
     * Drops every queued request, including the head, and unregisters only the most recent
     * receiver. It does not call DownloadManager.remove, so a running download is not cancelled
     * here. The exception from unregistering a receiver that already unregistered itself in
     * onReceive is swallowed.
     */
    public static void stop(Context context) {
        if (requestQueue != null) {
            requestQueue.clear();
        }
        if (context != null && receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Holds the enqueue arguments until the request reaches the head and is started.
     */
    private static class DownloadRequest {
        private Context context;
        private String url;
        private String folder;
        private String fileName;
        private int kind;
        private String ownerKey;
    }

    /**
     * One instance per started download, bound to that download's file path and owner key.
     */
    static class DownloadCompleteReceiver extends BroadcastReceiver {
        private DownloadManager downloadManager;
        private String filePath;
        private String ownerKey;
        private SmartMessagingManager messagingManager;

        public DownloadCompleteReceiver(Context context, IntentFilter filter, DownloadManager downloadManager, String smrtMsgReqId, String filePath) {
            this.downloadManager = downloadManager;
            this.filePath = filePath;
            this.ownerKey = smrtMsgReqId;
            context.registerReceiver(this, filter);
        }

        /**
         * Status 1 is passed for success and 0 for failure, and only on success are the duration
         * and the size in KB read from the file. The next download is started before this one's
         * file info is written.
         */
        private void notifyResult(Context context, int status, String filepath, String smrtMsgReqId) {
            if (messagingManager == null) {
                messagingManager = new SmartMessagingManager();
            }

            String duration = null;
            int filesize = 0;
            if (status == 1) {
                // file information for successful download
                duration = CommonUtils.getVideoDuration(filepath, context);
                filesize = CommonUtils.getFileSizeKb(filepath);
            }
            dispatchNext();
            messagingManager.updateFileInfoByFileId(context, status, filepath, duration, filesize, smrtMsgReqId);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // get download id from  intent
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);

                    if (DownloadManager.STATUS_SUCCESSFUL == status) {
                        TrackerLog.debug(TAG, "Download Successful");
                        notifyResult(context, 1, filePath, ownerKey);
                    } else if (DownloadManager.STATUS_FAILED == status) {
                        int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        int reason = cursor.getInt(columnReason);
                        TrackerLog.error(TAG, "failed to download reason : " + reason);
                        notifyResult(context, 0, filePath, ownerKey);
                    }
                }
                cursor.close();
            } else {
                TrackerLog.error(TAG, "Failed to download, no entry available");
            }
            // unregister the download complete receiver
            context.unregisterReceiver(this);
        }

        /**
         * Removes the finished head; when it is the request last started, the new head, if any,
         * becomes current and is started.
         */
        private void dispatchNext() {
            DownloadRequest req = requestQueue.poll();
            if (req != null && currentRequest == req) {
                currentRequest = requestQueue.peek();
                if (currentRequest != null) {
                    startDownload(currentRequest.context, currentRequest.url, currentRequest.folder, currentRequest.fileName,
                            currentRequest.kind, currentRequest.ownerKey);
                }
            }
        }
    }

}

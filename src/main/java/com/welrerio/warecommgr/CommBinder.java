/*
 * Implements the AIDL service interface by turning client calls into Messages for the owning
 * service's message handler and by answering status queries from ConnectionManager and
 * WearableHelper. Sends use what code 11 with a RemoteCard, dismissals codes 3 and 6 with a key
 * string, and file transfer code 12 with a Bundle. submitTask, cancelTask and isTaskRunning return
 * false in iOS mode. A true or non-negative result means only that the request was queued, not
 * that it was delivered.
 */
package com.welrerio.warecommgr;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.welrerio.warecommgr.aidl.CommunicationService2;
import com.welrerio.warecommgr.aidl.CommunicationServiceCallback;
import com.welrerio.warecommgr.aidl.FileSyncCallback;
import com.welrerio.warecommgr.initsync.WearableHelper;
import com.welrerio.warecommgr.log.WearableLog;

import app.card.Card;
import app.card.RemoteCard;

/**
 * AIDL binder implementation
 */

class CommBinder extends CommunicationService2.Stub {

    /**
     * Owning service; its handler, context and static state are read on each call rather than
     * cached.
     */
    private final CommunicationService service;

    CommBinder(CommunicationService service) {
        this.service = service;
    }

    @Override
    public boolean subscribe(CommunicationServiceCallback cb, String deviceId, String[] topics) {

        if (service.mMessageHandler != null) {
            // Returns whatever the handler reports; false when no handler exists yet.
            return service.mMessageHandler.registerCardListener(cb, deviceId, topics);
        }
        return false;
    }

    @Override
    public boolean submitTask(String key, Card card) {

        WearableLog.debug("CommunicationService", "displayCardItem Enter !");

        if (CommunicationService.sIsIosMode) {
            WearableLog.debug("CommunicationService", "displayCardItem API on Wearable is not supported !");
            return false;
        }

        if (card == null) {
            WearableLog.error("CommunicationService", "CardItem is null.");
            return false;
        }

        if (service.mMessageHandler == null) {
            return false;
        }

        // Done before queuing so the pending-intent map holds the card's entries before the
        // handler sends it.
        service.populateRemotePendingIntentMap(card);

        RemoteCard remoteCard = new RemoteCard(key, card, 0, null, -1, null);
        // 11: send to the wearable
        Message.obtain(service.mMessageHandler, 11, remoteCard).sendToTarget();

        return true;
    }

    @Override
    public boolean cancelTask(String notificationKey) {
        WearableLog.debug("CommunicationService", "dismissCardItem Enter ! key: " + notificationKey);

        if (CommunicationService.sIsIosMode) {
            WearableLog.debug("CommunicationService", "dismissCardItem API on Wearable is not supported !");
            return false;
        }

        if (notificationKey == null || notificationKey.isEmpty()) {
            WearableLog.error("CommunicationService", "Key is null.");
            return false;
        }

        // 3: dismiss card by key
        Message.obtain(service.mMessageHandler, 3, notificationKey).sendToTarget();
        return true;
    }

    @Override
    public boolean isTaskRunning(String notificationKey) {
        WearableLog.debug("CommunicationService", "dismissCardsWithURI Enter !");

        if (CommunicationService.sIsIosMode) {
            WearableLog.debug("CommunicationService", "dismissCardsWithURI API on Wearable is not supported !");
            return false;
        }

        if (notificationKey == null || notificationKey.isEmpty()) {
            WearableLog.error("CommunicationService", "URI is null.");
            return false;
        }

        // 6: dismiss cards by URI
        Message.obtain(service.mMessageHandler, 6, notificationKey).sendToTarget();
        return true;
    }

    @Override
    public int getState() {
        // Returns the settings mode from ConnectionManager as an int.
        return ConnectionManager.getInstance().getSettingsMode(service.mAppContext);
    }

    @Override
    public boolean isReady() {
        // True only when initial sync is complete and a connection is up; without sync the
        // connection is not checked.
        return WearableHelper.isSyncComplete(service.mAppContext)
                ? ConnectionManager.getInstance().isConnected() : false;
    }

    @Override
    public int getVersion() {
        // Reports the protocol number of the current connection.
        return ConnectionManager.getInstance().getConnectedProtocol();
    }

    @Override
    public boolean subscribeFileSync(FileSyncCallback cb, String deviceId, String[] topics) {

        if (service.mMessageHandler != null) {
            return service.mMessageHandler.registerFileListener(cb, deviceId, topics);
        }

        return false;
    }

    @Override
    public void unregisterCallback(CommunicationServiceCallback callback, String deviceId) {
        if (service.mMessageHandler != null) {
            service.mMessageHandler.unregisterCardListener(callback, deviceId);
        }
    }

    @Override
    public void registerFileSyncCallback(FileSyncCallback cb, String deviceId) {
        if (service.mMessageHandler != null) {
            service.mMessageHandler.unregisterFileListener(cb, deviceId);
        }
    }

    /**
     * Shares the static CommunicationService.sConnectionState counter; at Integer.MAX_VALUE - 1
     * the next call reaches MAX_VALUE, resets and returns 0. synchronized serializes callers only
     * on this binder instance.
     */
    private synchronized int nextSequence() {
        CommunicationService.sConnectionState++;
        if (CommunicationService.sConnectionState >= Integer.MAX_VALUE) {
            CommunicationService.sConnectionState = 0;
        }
        return CommunicationService.sConnectionState;
    }

    @Override
    public int sendPayload(String type, byte[] data) {
        // Returns -1 for null data, an empty type or no message handler and queues nothing;
        // otherwise returns the sequence number given to the payload.
        int seq = -1;
        if (data != null && !TextUtils.isEmpty(type) && service.mMessageHandler != null) {
            seq = nextSequence();
            RemoteCard remoteCard = new RemoteCard(type, seq, data, "00:00:00:00");
            Message.obtain(service.mMessageHandler, 11, remoteCard).sendToTarget();
        }
        return seq;
    }

    @Override
    public int sendRequest(String target, String path, byte[] data) {
        // not supported
        return -1;
    }

    @Override
    public boolean requestOperation(String uri, String[] filePaths, String notificationTitle) {
        // Rejects a null or empty path array and an empty uri before building the bundle.
        if (filePaths == null || filePaths.length <= 0 || TextUtils.isEmpty(uri)) {
            return false;
        }

        Bundle bundle = new Bundle();
        // The three values travel in one Bundle under these keys.
        bundle.putStringArray("key_file_paths", filePaths);
        bundle.putString("key_file_transfer_uri", uri);
        bundle.putString("key_notification_title", notificationTitle);
        // 12: file transfer
        Message.obtain(service.mMessageHandler, 12, bundle)
               .sendToTarget();
        return true;
    }

}

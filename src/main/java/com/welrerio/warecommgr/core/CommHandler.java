/*
 * Runs the outgoing transfer queue for cards, raw data and files, and dispatches incoming events,
 * all on the Looper given to the constructor. handleMessage switches on integer codes that enqueue
 * items, handle local and remote dismissals and actions, report connection changes and settle
 * ACKs. Each outgoing item is a CardIdentifier in cardQueue, with its RemoteCard in cardMap or its
 * FileInfo in fileInfoMap. Message 99 sends the head through TransferManager and schedules message
 * 100 as an ACK timeout, and message 10 settles the current item and posts the next 99. A file is
 * sent one part at a time using currentFile, currentPart and partQueue, and its queue card is
 * re-added after each acknowledged part. Registered AIDL callbacks sit in static
 * RemoteCallbackLists and receive only payloads that match the filters stored under their
 * registration cookie.
 */
package com.welrerio.warecommgr.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.ArrayMap;

import card.bundle.JsonBundle;
import app.card.Card;
import app.card.CardIdentifier;
import app.card.CardLogger;
import app.card.CardQueue;
import app.card.RemoteCard;

import com.welrerio.warecommgr.CommunicationService;
import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.aidl.CommunicationServiceCallback;
import com.welrerio.warecommgr.aidl.FileSyncCallback;
import com.welrerio.warecommgr.files.FileInfo;
import com.welrerio.warecommgr.files.FileUtils;
import com.welrerio.warecommgr.files.PartInfo;
import com.welrerio.warecommgr.files.PathConstants;
import com.welrerio.warecommgr.initsync.WearableHelper;
import com.welrerio.warecommgr.log.WearableLog;
import com.welrerio.warecommgr.storage.CommPreferences;
import com.welrerio.warecommgr.transfer.TransferManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Handler, so every step in handleMessage runs one at a time on the looper thread. The
 * queue and maps are mutated from there, while the public register methods can be called from
 * other threads and lock only the listener lists.
 */
public class CommHandler extends Handler {

    /**
     * Maps the cookie a card listener registered with (its searchPath) to the payload URIs it
     * accepts; matchesDataFilter looks entries up with the cookie read back at broadcast time. The
     * map is static, so every CommHandler instance in the process shares it.
     */
    private static HashMap<String, String[]> dataFilters = new HashMap<String, String[]>();
    /**
     * File-listener counterpart of dataFilters, keyed by the payload given to registerFileListener
     * and read by matchesFileFilter with an exact string match on the transfer URI.
     */
    private static HashMap<String, String[]> fileFilters = new HashMap<String, String[]>();
    /**
     * Card listeners, each registered with its searchPath as the cookie. Broadcasts, register and
     * unregister all synchronize on this list, because RemoteCallbackList allows only one
     * beginBroadcast/finishBroadcast pair at a time.
     */
    private static final RemoteCallbackList<CommunicationServiceCallback> cardListeners = new RemoteCallbackList<CommunicationServiceCallback>();
    /**
     * File sync listeners, registered with their payload as cookie and locked the same way as
     * cardListeners.
     */
    private static final RemoteCallbackList<FileSyncCallback> fileListeners = new RemoteCallbackList<FileSyncCallback>();

    /**
     * Cast from the constructor's Context and used as the Context for preferences, intents, file
     * paths and the reply call in forwardToService.
     */
    private CommunicationService service;
    /**
     * Master list of items known to this side. Values are the RemoteCard to send, or null for
     * dismissals created in case 3. Delivered plain cards stay here after they leave the queue, so
     * being in the map does not mean being queued. On the companion device, received cards are
     * stored here as well.
     */
    private ArrayMap<CardIdentifier, RemoteCard> cardMap = new ArrayMap<CardIdentifier, RemoteCard>();
    /**
     * FileInfo for each queued file card. Case 12 fills it in the same step that queues the card,
     * and removeFileCard removes the entry.
     */
    private ArrayMap<CardIdentifier, FileInfo> fileInfoMap = new ArrayMap<CardIdentifier, FileInfo>();
    /**
     * Content PendingIntents of cards shown on this device, keyed by card key, so
     * removeCardAndNotify can cancel them when the other side dismisses the card.
     */
    private ArrayMap<String, PendingIntent> pendingIntents = new ArrayMap<String, PendingIntent>();
    /**
     * Plain cards whose ACK matched. Case 3 checks membership here to decide whether a local
     * dismissal must be sent across as a dismiss card.
     */
    private ArrayList<CardIdentifier> transferredCards = new ArrayList<CardIdentifier>();

    /**
     * Request code for each content PendingIntent. createCardItem increments it per card, so with
     * FLAG_UPDATE_CURRENT a new card's extras do not overwrite those of an earlier card's content
     * intent.
     */
    private static int pendingIntentCounter = 0;

    /**
     * Static, so each constructor call overwrites it for all instances. It gates card display,
     * notification dismissal and the handling in cases 5 and 13.
     */
    private static boolean isCompanionDevice = false;

    /**
     * Byte length of the last encoded part file, set by sendPartFile. File cards have no
     * RemoteCard to measure, so dispatch uses this to size the ACK timeout. removeFileCard resets
     * it to 0.
     */
    private int pendingDataLength;

    /**
     * Pending identifiers plus the one in flight, which getCurrent returns. Every path that
     * finishes with the current item calls clearCurrent before a new dispatch is attempted.
     */
    CardQueue cardQueue = new CardQueue(true);

    /**
     * Stays null unless the device is the companion, and showCard and dismissNotification both
     * check for null before using it.
     */
    CueCardManager cardDisplayer = null;
    private ConnectionManager connectionManager = ConnectionManager.getInstance();

    /**
     * 5000 ms. It serves as the default ACK timeout, the lower bound of the size-based timeout,
     * the retry delay for a lone requeued card and the delay of a self-scheduled recovery.
     */
    private static final int RECOVER_BLOCKED_QUEUE_TIME = 5 * 1000;

    /**
     * File in transfer. It is null when no file is in progress, and message 99 picks its file
     * branch from the null state of this field and currentPart.
     */
    private FileInfo currentFile = null;
    /**
     * Part most recently sent (or about to be resent) for currentFile. The ACK handler advances it
     * and reports progress from the part it replaces.
     */
    private PartInfo currentPart = null;
    /**
     * Parts of currentFile not yet sent. nextPartFile builds it lazily, and removeFileCard sets it
     * back to null so the next file is split afresh.
     */
    public Queue<PartInfo> partQueue = null;

    /**
     * The cast means a Context other than CommunicationService throws ClassCastException here. On
     * the companion device the card displayer is fetched and bound before any message is handled.
     */
    public CommHandler(Looper looper, Context _service) {
        super(looper);
        service = (CommunicationService) _service;
        isCompanionDevice = ConnectionManager.isWatch();
        if (isCompanionDevice) {
            cardDisplayer = CueCardManager.getInstance(service);
            cardDisplayer.bind();
        }
    }

    /**
     * Linear scan over the map keys comparing getKey() with equals. It returns the first match in
     * ArrayMap order, so when a card and its action or dismissal copy share a key, either one can
     * be returned. A null key gives null.
     */
    private CardIdentifier findCardByKey(String key) {
        if (cardMap != null && key != null) {
            Set<CardIdentifier> cards = cardMap.keySet();
            if (cards == null) {
                return null;
            }
            Iterator<CardIdentifier> itr = cards.iterator();
            if (itr == null) {
                return null;
            }
            for (; itr.hasNext(); ) {
                CardIdentifier item = itr.next();
                if (!key.equals(item.getKey())) {
                    continue;
                }
                return item;
            }
        }
        return null;
    }

    /**
     * The queue may send while the service is ready or while the initial sync is still running.
     * Dispatch, the ACK handler and the timeout handler all check this before sending.
     */
    private boolean isRemoteConnected() {
        return service.isServiceReady() || WearableHelper.isSyncing(service);
    }

    /**
     * Despite the name, this removes every plain card from the map and transferred list,
     * delivered or not. The queue is not touched.
     */
    private void removeCompletedCards() {
        if (cardMap == null || cardMap.isEmpty()) {
            return;
        }

        Set<CardIdentifier> cards = cardMap.keySet();
        if (cards == null) {
            return;
        }
        Iterator<CardIdentifier> itr = cards.iterator();
        if (itr == null) {
            return;
        }
        // Matches are collected and removed after the loop, so the map is not changed under its
        // own key iterator.
        ArrayList<CardIdentifier> deletedCards = new ArrayList<CardIdentifier>();
        for (; itr.hasNext(); ) {
            CardIdentifier item = itr.next();
            if (item == null || !item.isPlainCard()) {
                continue;
            }
            deletedCards.add(item);
            // On the companion device each removed card's key also goes to dismissNotification, so
            // its displayed notification is handled together with the map entry.
            if (isCompanionDevice && item.getKey() != null) {
                dismissNotification(item.getKey());
            }
        }
        if (!(deletedCards.isEmpty())) {
            cardMap.removeAll(deletedCards);
            transferredCards.removeAll(deletedCards);
        }
        return;
    }

    /**
     * CardQueue.remove throws NoSuchElementException for an item that is not queued, such as one
     * already dequeued and delivered. That case is only logged, so the map entry is still removed.
     * transferredCards is not touched, and callers that need it cleared do so themselves.
     */
    private void removeCard(CardIdentifier cardinfo) {

        try {
            cardQueue.remove(cardinfo);
        } catch (NoSuchElementException e) {
            CardLogger.logDebug("CommHandler", "Item does not exists in the pending queue." + cardinfo.getKey());
        }
        cardMap.remove(cardinfo);
    }

    /**
     * Removes every map entry whose key matches, including searchItem itself if it is in the map;
     * the queue is not touched. Case 4 calls it after queuing the dismissal and before putting its
     * map entry, so the new entry survives.
     */
    private void removeCardsWithSameKey(CardIdentifier searchItem) {
        CardLogger.logVerbose("CommHandler", "removeCardsWithSameKeyFromMasterList:");
        if (cardMap == null || searchItem == null) {
            return;
        }
        Set<CardIdentifier> cards = cardMap.keySet();
        if (cards == null) {
            return;
        }
        Iterator<CardIdentifier> itr = cards.iterator();
        if (itr == null) {
            return;
        }
        // Collected first for the same reason as in removeCompletedCards: the key set is not
        // modified while it is being iterated.
        ArrayList<CardIdentifier> deletedCards = new ArrayList<CardIdentifier>();
        for (; itr.hasNext(); ) {
            CardIdentifier item = itr.next();
            if (searchItem.hasSameKey(item)) {
                deletedCards.add(item);
            }
        }
        if (!(deletedCards.isEmpty())) {
            cardMap.removeAll(deletedCards);
        }
        return;

    }

    /**
     * Broadcasts state 1 with the current protocol and the given type as sub state, then posts one
     * dispatch only when the queue is idle and non-empty. Otherwise the in-flight item's ACK or
     * timeout posts the next dispatch.
     */
    private void onWearableConnected(int type) {
        cardQueue.setPaused(true);
        notifyConnStateChanged(1, connectionManager.getConnectedProtocol(), type);
        CardLogger.logDebug("CommHandler", "Wearable is Connected with CompanionDevice..");
        if (cardQueue.canDispatch() && cardQueue.size() > 0) {
            CardLogger.logDebug("CommHandler", "Queue is waiting for the service connected. Start sending the Cards.");
            Message dispatch = Message.obtain(this, 99);
            dispatch.sendToTarget();
        } else {
            CardLogger.logDebug("CommHandler", "Queue is not IDLE or Queue is empty.");
        }

    }

    @Override
    public void handleMessage(Message msg) {
        // Codes 99 (dispatch head) and 100 (ACK timeout) are posted by this handler itself; the
        // others come from outside. Early return statements inside cases end handling just as
        // break does.
        switch (msg.what) {
            case 0:
                break;
            case 1: { // sub state update, completes the initial sync
                // arg2 carries the sub state. The queue is un-paused for every sub state, but only
                // sub state 4 finishes the sync (for watch type 2) and runs the connected path
                // with type 6.
                int connSubState = msg.arg2;
                cardQueue.setPaused(false);
                if (connSubState == 4) {
                    if (2 == CommPreferences.getWatchType(service)) {
                        WearableHelper.setSyncState(service, WearableHelper.SyncState.SYNC_COMPLETE);
                    }
                    onWearableConnected(6);
                }
                break;
            }
            case 18: { // connected
                if (3 == msg.arg1) {
                    CardLogger.logDebug("CommHandler", "Dismissing all Cards as remote device is Restarted");
                    // Only plain cards are cleared from the map and transferred list. On the
                    // companion device their notifications are dismissed too. Queued dismissals
                    // and actions stay.
                    removeCompletedCards();
                }
                onWearableConnected(msg.arg1);
                break;
            }
            case 2: { // disconnected
                int error = msg.arg1;
                int connectionStatus = msg.arg2;
                cardQueue.setPaused(false);
                CardLogger.logDebug("CommHandler", "Phone/Wearable is disconnected. Wait for the connected state or failure event.");
                notifyConnStateChanged(2, connectionStatus, error);
                WearableHelper.setSubConnState(service, error);

                // The item in flight when the link drops is settled here because its ACK may never
                // arrive. A file aborts the whole file with status 6, raw data is dropped, and any
                // other card is re-added with add, so its retry count is not increased.
                CardIdentifier currentCard = cardQueue.getCurrent();
                if (currentCard != null) {
                    if (currentCard.isFile()) {
                        CardLogger.logError("CommHandler", "Card is of type file. Notify file sync failed.");
                        // Listeners are matched on currentFile.checksum, which buildFileInfoList
                        // set to the transfer URI, not on a file hash.
                        notifyFileSyncCompleted(currentFile.checksum, currentFile.filePath, 6);
                        deletePartFiles();
                        removeFileCard(currentCard);
                    } else if (currentCard.isRawData()) {
                        CardLogger.logError("CommHandler", "Card is of type raw data. Discard it.");
                        removeCard(currentCard);
                    } else {
                        CardLogger.logError("CommHandler", "Add card back to queue.");
                        cardQueue.add(currentCard);
                    }
                    cardQueue.clearCurrent();
                }

                break;
            }
            case 10: { // ACK for the card in transfer
                // arg1 is the delivery status and arg2 the transaction id that sendData returned
                // when the item was dispatched. The bundle's userdata string goes to
                // notifyDataSent for parsing.
                int connStatus = msg.arg1;
                int txnId = msg.arg2;
                String jsonString = msg.getData().getString("userdata");
                boolean sendNext = false;
                CardLogger.logVerbose("CommHandler", "ACK received for the card sent with TxnId: " + txnId);
                CardIdentifier card = cardQueue.getCurrent();
                // Without a current item there is nothing to settle, and the pending timeout is
                // left in place.
                if (card == null) {
                    CardLogger.logVerbose("CommHandler", "current Card is null..");
                    return;
                }
                // The timeout is cancelled only after a current item is confirmed, so each settled
                // item clears its own message 100.
                removeMessages(100); // Removing delayed msg as we got the ACK
                CardLogger.logVerbose("CommHandler", "ACK received for the card sent with Key: " + card.getKey());
                if (connStatus == 1) {
                    // Only an ACK whose arg2 equals the index stored by setIndex settles the item.
                    // For example, if sendData returned 42, an ACK carrying 42 settles it, while
                    // one carrying 41 requeues the current item and dispatches again.
                    if (cardQueue.getIndex() == txnId) {
                        if (card.isAction()) {
                            CardLogger.logVerbose("CommHandler", "CardAction was transferred successfullyto Companion Device");
                            removeCard(card);
                        } else if (card.isDismiss() || card.isDismissUri() || card.isDismissAll()) {
                            CardLogger
                                    .logVerbose("CommHandler", "Card dismissed info was transferred successfully to other side. key:" + card.getKey());
                            removeCard(card);
                        } else if (card.isRawData()) {
                            CardLogger.logVerbose("CommHandler", "RawData was transferred successfully to Wearable. key:" + card.getKey());
                            // notifyDataSent reads the RemoteCard from cardMap, so it must run
                            // before removeCard deletes the entry.
                            notifyDataSent(connStatus, card, jsonString);
                            removeCard(card);
                        } else if (card.isFile()) {
                            CardLogger.logVerbose("CommHandler", "Partfile was transferred successfully to Wearable. key:" + card.getKey());
                            // Each acknowledged part pulls the next one from partQueue. A null
                            // result means every part has been delivered, and the file is then
                            // reported with status 1 and its state cleared.
                            PartInfo nextpart = nextPartFile();
                            if (nextpart == null) {
                                CardLogger.logVerbose("CommHandler", "SUCCESS. All partfiles sent.");
                                notifyFileSyncCompleted(currentFile.checksum, currentFile.filePath, 1);
                                deletePartFiles();
                                removeFileCard(card);
                            } else {
                                CardLogger.logVerbose("CommHandler", "Send next partfile. add back to queue");
                                // Progress is computed from the part just acknowledged, before
                                // currentPart advances, using that part's number and the total
                                // count that populatePartFiles stored.
                                int progress = FileUtils.percentage(currentPart.partNumber, currentPart.count);
                                notifyFileSyncProgress(currentFile.checksum, currentFile.filePath, progress);
                                // Once currentPart points at the next part, the re-added card
                                // reaches dispatch's same-path branch, which sends this new part.
                                currentPart = nextpart;
                                // Add the same card at the end of the queue.
                                cardQueue.add(card);
                            }
                        } else {
                            // reset retry count
                            card.resetRetryCount();

                            CardLogger.logVerbose("CommHandler", "Card was transferred successfully.key:" + card.getKey());
                            // A delivered card stays in the map and in transferredCards. A later
                            // local dismissal can then be forwarded to the other side as a
                            // dismissal card.
                            transferredCards.add(card);
                        }
                    } else {
                        CardLogger.logError("CommHandler",
                                " txnID is not matching. current: " + cardQueue.getIndex() + " ack txnId: " + txnId);
                        requeueCurrentCard();
                        sendNext = true;
                    }
                } else if (!CardLogger.isTemporaryFailure(connStatus)) {
                    CardLogger.logVerbose("CommHandler", "Current card is failed to send with status: " + connStatus + " Discarding the current card.");
                    if (card.isFile()) {
                        notifyFileSyncCompleted(currentFile.checksum, currentFile.filePath, connStatus);
                        deletePartFiles();
                        removeFileCard(card);
                    } else {
                        notifyDataSent(connStatus, card, jsonString);
                        removeCard(card);
                    }
                } else {
                    CardLogger.logVerbose("CommHandler", "Temporarily Failed to send the card. Is Wear disconnected?");
                    // Temporary failures go through requeueCurrentCard, which counts retries and
                    // drops the card once the count passes 3.
                    requeueCurrentCard();
                    sendNext = true;
                }

                // Every branch above ends with the current entry cleared, so the following
                // dispatch is not refused as busy.
                cardQueue.clearCurrent();
                // When the remote side is not reachable nothing is posted; the connected path in
                // onWearableConnected posts the dispatch later.
                if (isRemoteConnected()) {
                    if (cardQueue.size() > 0) {
                        // A requeued card that is the only one left is retried after a delay
                        if (sendNext == false || cardQueue.size() > 1) {
                            Message dispatch = Message.obtain(this, 99);
                            dispatch.sendToTarget();
                        } else {
                            sendMessageDelayed(Message.obtain(this, 99), RECOVER_BLOCKED_QUEUE_TIME);
                        }
                    }
                } else {
                    CardLogger.logVerbose("CommHandler", "All Cards are transferred. No items in the Queue.");
                }
                break;
            }

            case 19: // queue paused
                // Unlike the connected path, this only pauses the queue and does not broadcast or
                // dispatch.
                cardQueue.setPaused(true);
                break;

            case 3: { // card dismissed on this device
                CardLogger.logVerbose("CommHandler", "handle Card dismissed on the device Enter.");
                CardLogger.logVerbose("CommHandler", "Checking weather Card exists in the master list or not.");
                // msg.obj is the bare card key. A key that is not in the master list means the
                // card was never queued or has already been removed, so nothing is sent.
                String key1 = (String) msg.obj;
                CardIdentifier tempcard = findCardByKey(key1);
                if (tempcard == null) {
                    CardLogger.logVerbose("CommHandler", "Dismissed Card does not exists in the master list. ignoring..");
                    return;
                } else {
                    CardLogger.logVerbose("CommHandler", "Dismissed Card's Key: " + tempcard.getKey());

                    // There are three outcomes. A card already delivered becomes a dismissal
                    // card for the other side. A card in flight gets a dismissal copy queued
                    // behind it. A card never sent is simply removed.
                    if (transferredCards.contains(tempcard)) {
                        CardLogger.logVerbose("CommHandler", "Card is transferred. We should dismiss on the other side as well. ");
                        // The card is removed under its current type and only then retyped and
                        // added back. Its null map value makes dispatch build a dismissal
                        // RemoteCard from the key.
                        removeCard(tempcard);
                        transferredCards.remove(tempcard);
                        tempcard.setType(CardIdentifier.TYPE_DISMISS);
                        if (cardQueue.add(tempcard)) {
                            cardMap.put(tempcard, null);
                            if (cardQueue.canDispatch()) {
                                CardLogger.logVerbose("CommHandler", "Dismissed Card is added to queue & dispatching it.");
                                Message dispatch = Message.obtain(this, 99);
                                dispatch.sendToTarget();
                            } else {
                                CardLogger.logVerbose("CommHandler", "Dismissed Card is added to queue but waiting" + "for the current Card to transfer.");
                            }
                        } else {
                            CardLogger.logError("CommHandler", "Failed to add the dismissed card info to the Queue.");
                        }
                    } else if (cardQueue.isPaused() && !cardQueue.canDispatch() && tempcard.isSameAction(cardQueue.getCurrent())) { // the card is currently being transferred
                        CardLogger.logVerbose("CommHandler", "Card is currently being transferred.");
                        removeCard(tempcard);
                        CardIdentifier dismissedCard = null;
                        try {
                            dismissedCard = new CardIdentifier(tempcard);
                        } catch (NullPointerException npe) {
                            CardLogger.logError("CommHandler", "Failed to create CardIdentifier for Deleted Card");
                            return;
                        }

                        dismissedCard.setType(CardIdentifier.TYPE_DISMISS);
                        if (cardQueue.add(dismissedCard)) {
                            cardMap.put(dismissedCard, null);
                            if (cardQueue.canDispatch()) {
                                CardLogger.logVerbose("CommHandler", "Dismissed Card is added to queue & dispatching it.");
                                Message dispatch = Message.obtain(this, 99);
                                dispatch.sendToTarget();
                            } else {
                                CardLogger.logVerbose("CommHandler", "Dismissed Card is added to queue but waitingfor the current Card to transfer.");
                            }
                        } else {
                            CardLogger.logError("CommHandler", "Failed to add the dismissed card info to the Queue.");
                        }
                    } else {
                        // A card that never reached the other side only needs local removal;
                        // nothing is sent.
                        CardLogger.logVerbose("CommHandler", "Card was not transferred." + "Remove it from master list");
                        removeCard(tempcard);
                    }

                }
                break;
            }
            case 4: { // card dismissed on the timeline view
                CardLogger.logVerbose("CommHandler", "handle Card dismissed on the timeline view Enter.");
                CardLogger.logVerbose("CommHandler", "Checking weather Card exists in the master list or not.");
                // The bundle keys match the extras that createCardItem puts on each card's content
                // intent, so the original URI and key come from the card the user touched.
                Bundle dismissBundle = (Bundle) msg.obj;
                String dismissKey = dismissBundle.getString("remote_card_key");
                String originalUri = dismissBundle.getString("REMOTE_CARD_ORIGINAL_URI");
                CardIdentifier tempcard = findCardByKey(dismissKey);
                if (tempcard == null) {
                    CardLogger.logVerbose("CommHandler", "Dismissed Card does not exists in the master list. ignoring..");
                    return;
                }
                CardLogger.logVerbose("CommHandler", "Dismissed Card's Key: " + tempcard.getKey());
                // The card is removed from the queue and map before the dismissal copy is created.
                // A card still waiting is therefore never sent, and only the dismissal goes
                // across.
                removeCard(tempcard);
                CardIdentifier dismissedCard = null;
                try {
                    dismissedCard = new CardIdentifier(tempcard);
                } catch (NullPointerException npe) {
                    CardLogger.logError("CommHandler", "Failed to create CardIdentifier for Deleted Card");
                    return;
                }

                dismissedCard.setType(CardIdentifier.TYPE_DISMISS);
                if (cardQueue.add(dismissedCard)) {
                    // Unlike case 3, the dismissal gets its own RemoteCard carrying the original
                    // URI, with the same second argument 1 that dispatch uses when it builds one
                    // from a key.
                    RemoteCard remote = new RemoteCard(originalUri, 1, dismissKey);
                    // Clears all other entries that share the key, such as action copies, before
                    // the dismissal entry is stored, so that entry is the one left for this key.
                    removeCardsWithSameKey(dismissedCard);
                    cardMap.put(dismissedCard, remote);
                    if (cardQueue.canDispatch()) {
                        CardLogger.logVerbose("CommHandler", "Dismissed Card is added to queue & dispatching it.");
                        Message dispatch = Message.obtain(this, 99);
                        dispatch.sendToTarget();
                    } else {
                        CardLogger.logVerbose("CommHandler", "Dismissed Card is added to queue but waitingfor the current Card to transfer.");
                    }
                } else {
                    CardLogger.logError("CommHandler", "Failed to add the dismissed card info to the Queue.");
                }
                break;
            }
            case 14: { // card action performed on this device
                CardLogger.logVerbose("CommHandler", "handle Card action performed on the device Enter.");
                // The bundle comes from an action or delete PendingIntent built in createCardItem.
                // remote_cuecard_action_id carries the action id, and the quick reply text may be
                // absent.
                Bundle actionBundle = (Bundle) msg.obj;
                String key2 = actionBundle.getString("remote_card_key");
                String uri = actionBundle.getString("REMOTE_CARD_ORIGINAL_URI");
                int actionId = actionBundle.getInt("remote_cuecard_action_id");
                String msgReply = actionBundle.getString("remote_quick_reply_key");
                CardLogger.logVerbose("CommHandler", "Performed Action ID: " + actionId + ", replyMsg: " + msgReply);
                CardLogger.logVerbose("CommHandler", "Checking weather Card exists in the master list or not.");

                CardIdentifier tempcard = findCardByKey(key2);
                if (tempcard == null) {
                    CardLogger.logDebug("CommHandler", "Card does not exists in the master list. ignoring..");
                    return;
                } else {
                    CardLogger.logVerbose("CommHandler", "Card's Key: " + tempcard.getKey());
                    CardIdentifier actionCard = null;
                    try {
                        actionCard = new CardIdentifier(tempcard);
                    } catch (NullPointerException npe) {
                        CardLogger.logError("CommHandler", "Failed to create CardIdentifier for User Action");
                        return;
                    }

                    // The action travels as a copy of the card retyped as an action. The original
                    // identifier stays in the map, so the card can still be dismissed or acted on
                    // again.
                    actionCard.setType(CardIdentifier.TYPE_ACTION);
                    actionCard.setActionId((long) actionId);
                    if (cardQueue.add(actionCard)) {
                        // The RemoteCard carries the URI, key, action id and reply for the other
                        // side. On a matching ACK the action entry is removed from queue and map.
                        RemoteCard rc = new RemoteCard(uri, 4, key2, actionId, msgReply);
                        cardMap.put(actionCard, rc);
                        if (cardQueue.canDispatch()) {
                            CardLogger.logVerbose("CommHandler", "CardAction info is added to queue & dispatching it.");
                            Message dispatch = Message.obtain(this, 99);
                            dispatch.sendToTarget();
                        } else {
                            CardLogger.logVerbose("CommHandler", "CardAction is added to queue but waitingfor the current Card to transfer.");
                        }
                    } else {
                        CardLogger.logError("CommHandler", "Failed to add the card info to the Queue.");

                    }
                }
                break;
            }

            case 5: { // card dismissed on the remote side
                CardLogger.logVerbose("CommHandler", "handle card dismissed on remote side Enter.");
                // msg.obj is the RemoteCard received from the other side. Only its key and payload
                // are used, and a null key does nothing.
                RemoteCard dismissCard = (RemoteCard) msg.obj;
                if (dismissCard == null) {
                    CardLogger.logError("CommHandler", "RemoteCard is null. !!");
                    return;
                }
                String key = dismissCard.key;
                if (key != null) {
                    CardLogger.logVerbose("CommHandler", "Checking weather card exists in the master list or not. Key :" + key);
                    CardIdentifier existCard = findCardByKey(key);
                    // On the companion device the notification is dismissed by key even when no
                    // matching card is found, so a stale display is still handled.
                    if (isCompanionDevice) {
                        removeCardAndNotify(existCard, key);
                    } else {
                        // On the sending side the card leaves the queue, map and transferred list,
                        // and listeners whose filter contains the card's payload are told through
                        // onError with the key.
                        if (existCard != null) {
                            CardLogger.logVerbose("CommHandler", "Dismissed card exists in the master list..");
                            removeCard(existCard);
                            transferredCards.remove(existCard);
                        }
                        // Notify the 3P
                        notifyCardDismissedOnRemote(dismissCard.getPayload(), key);

                    }
                }
                break;
            }
            case 6: { // dismiss cards with URI, sender side
                CardLogger.logVerbose("CommHandler", "handle dismiss RemoteCards with URI Enter.");
                // msg.obj is the URI string, which becomes both the identifier key and the
                // RemoteCard payload below.
                String dismissUri = (String) msg.obj;
                // Local plain cards with this payload are removed first. Then a dismiss-by-URI card
                // is queued whose key and payload are both the URI.
                removeCardsByUri(dismissUri);

                CardIdentifier dismissUriCard = null;
                try {
                    dismissUriCard = new CardIdentifier(dismissUri);
                } catch (NullPointerException npe) {
                    CardLogger.logError("CommHandler", "Failed to create CardIdentifier for dismissed Card");
                    return;
                }
                dismissUriCard.setType(CardIdentifier.TYPE_DISMISS_URI);

                // The RemoteCard is stored only if the queue accepts the identifier, so a rejected
                // add leaves no map entry behind.
                RemoteCard remote = new RemoteCard(dismissUri, 2, dismissUri);

                if (cardQueue.add(dismissUriCard)) {
                    cardMap.put(dismissUriCard, remote);

                    if (cardQueue.canDispatch()) {
                        CardLogger.logVerbose("CommHandler", "Dismiss Cards with URI Card is added to queue & dispatching it.");
                        Message dispatch = Message.obtain(this, 99);
                        dispatch.sendToTarget();
                    } else {
                        CardLogger.logVerbose("CommHandler", "Dismiss Cards with URI Card is added to queue but waiting" + " for the current Card to transfer.");
                    }
                } else {
                    CardLogger.logError("CommHandler", "Failed to add the dismiss cards with URI info to the Queue.");
                }

                break;
            }
            case 7: { // dismiss cards with URI, listener side
                CardLogger.logVerbose("CommHandler", "handle dismiss RemoteCards with URI Enter.");
                // Listener side of a dismiss-by-URI: only local plain cards whose payload matches
                // are removed, and nothing is sent back.
                RemoteCard rcard = (RemoteCard) msg.obj;
                if (rcard == null) {
                    CardLogger.logError("CommHandler", "RemoteCard is null. !!");
                    return;
                }

                String payLoad = rcard.getPayload();
                if (payLoad != null && (cardMap != null) && !cardMap.isEmpty()) {
                    CardLogger.logVerbose("CommHandler", "Checking weather if any cards existsin the master list or not. URI:" + payLoad);
                    removeCardsByUri(payLoad);
                }

                break;
            }

            case 8: { // dismiss all cards, sender side
                CardLogger.logDebug("CommHandler", "handle dismiss all RemoteCards Enter.");
                // Local plain cards go first, with their notifications on the companion device,
                // then one dismiss-all item is queued for the other side.
                removeCompletedCards();
                // Every dismiss-all uses this fixed key, so all dismiss-all requests share one
                // identifier key.
                CardIdentifier dismisAllCard = new CardIdentifier("/CardQHandler:CARD_DISMISS_ALL:");
                dismisAllCard.setType(CardIdentifier.TYPE_DISMISS_ALL);
                RemoteCard remoteAll = new RemoteCard("/CardQHandler:CARD_DISMISS_ALL:", 3, "/CardQHandler:CARD_DISMISS_ALL:");

                if (cardQueue.add(dismisAllCard)) {
                    cardMap.put(dismisAllCard, remoteAll);

                    if (cardQueue.canDispatch()) {
                        CardLogger.logDebug("CommHandler", "Dismiss All Cards is added to queue & dispatching it.");
                        Message dispatch = Message.obtain(this, 99);
                        dispatch.sendToTarget();
                    } else {
                        CardLogger.logDebug("CommHandler", "Dismiss All Cards is added to queue but waiting" + " for the current Card to transfer.");
                        // If the item in flight is a plain card it is released from current, and
                        // its later ACK then finds no current item and is ignored. No dispatch is
                        // posted here; the dismiss-all waits for the next message 99 or the
                        // pending message 100.
                        CardIdentifier currentCardAll = cardQueue.getCurrent();
                        if (currentCardAll != null) {
                            if (currentCardAll.isPlainCard()) {
                                cardQueue.clearCurrent();
                            }
                        }

                    }
                } else {
                    CardLogger.logError("CommHandler", "Failed to add the dismiss all cards info to the Queue.");
                }
                break;
            }
            case 9: // dismiss all cards, listener side
                CardLogger.logVerbose("CommHandler", "handle Dismiss All cards Enter.");
                CardLogger.logVerbose("CommHandler", "Checking weather if any cards existsin the master list or not");
                // Listener side of dismiss-all: only plain cards are removed locally, and nothing
                // is queued.
                if (cardMap != null && !cardMap.isEmpty()) {
                    removeCompletedCards();
                }
                break;

            case 17: { // part file received from the remote side
                CardLogger.logVerbose("CommHandler", "handle file data received from the remote side Enter.");
                // Bundle with the transfer URI and the encoded part. The part itself carries the
                // name, count and original file name that mergePartFile reads.
                Bundle fileBundle = (Bundle) msg.obj;
                if (fileBundle == null) {
                    CardLogger.logError("CommHandler", "File Data is null !!!");
                    return;
                }

                String transferUri = fileBundle.getString("key_file_transfer_uri");
                byte[] partFileBytes = fileBundle.getByteArray("key_part_file_data");
                if (transferUri == null || partFileBytes == null) {
                    CardLogger.logError("CommHandler", "Part File Data is null !!!");
                    return;
                }

                // A missing URI or byte array returns above, so mergePartFile always receives
                // both.
                mergePartFile(transferUri, partFileBytes);
                break;
            }

            case 16: { // raw data received from the remote side
                CardLogger.logVerbose("CommHandler", "handle RawData received from the remote side Enter.");
                // The RemoteCard's payload and raw bytes go to card listeners whose filter
                // contains the payload.
                RemoteCard rc = (RemoteCard) msg.obj;
                notifyDataReceived(rc);
                break;
            }

            case 15: { // card action from the remote side
                CardLogger.logVerbose("CommHandler", "handle card action on watch side Enter.");
                // index carries the action id and extraData the reply text. An id below 1 or a
                // null key ignores the message.
                RemoteCard actionCard = (RemoteCard) msg.obj;
                if (actionCard == null) {
                    CardLogger.logError("CommHandler", "RemoteCard is null. !!");
                    return;
                } else {
                    int id = actionCard.index;
                    String pkey = actionCard.key;
                    String pmsg = actionCard.extraData;
                    if (id >= 1 && pkey != null) {
                        CardLogger.logVerbose("CommHandler", "Checking weather card exists in the master list or not. Key :" + pkey);
                        CardIdentifier cardExist = findCardByKey(pkey);
                        if (cardExist != null) {
                            CardLogger.logVerbose("CommHandler", "card exists in the master list..");
                        }
                        // The map lookup above is only logged; the reply is forwarded whether or
                        // not the card is known here.
                        forwardToService(id, pmsg);
                    }
                }
                break;
            }

            case 13: { // new card received

                CardLogger.logVerbose("CommHandler", "handle new card received posted Enter !.");
                // Only the companion device displays received cards, and a wrong object type is
                // ignored.
                if (!isCompanionDevice || !(msg.obj instanceof RemoteCard)) {
                    break;
                }
                RemoteCard _rc = (RemoteCard) msg.obj;
                boolean isAdded = false;

                // createCardItem returns null when the RemoteCard has no CardInfo or Card.create
                // fails, and then nothing is displayed.
                Card cardItem = createCardItem(_rc);
                if (cardItem != null && cardItem.info != null) {
                    // setQuiet(true) is applied to every card shown this way.
                    cardItem.setQuiet(true);
                    CardIdentifier identifier = null;
                    try {
                        // The identifier is built before display, so a card whose identifier
                        // cannot be created is never shown.
                        identifier = new CardIdentifier(cardItem.info);
                    } catch (NullPointerException npe) {
                        CardLogger.logError("CommHandler", "Failed to create CardIdentifier for new Card");
                        return;
                    }

                    // The map entry and content intent are stored only if display succeeds, so a
                    // card that was not shown cannot be dismissed through this map later.
                    isAdded = showCard(cardItem);
                    if (isAdded) {
                        CardLogger.logVerbose("CommHandler", "Displayed Cuecard. key:" + cardItem.getKey());
                        cardMap.put(identifier, _rc);
                        PendingIntent pend = cardItem.getContentIntent();
                        if (pend != null) {
                            pendingIntents.put(cardItem.getKey(), pend);
                        }
                    }

                } else {
                    CardLogger.logDebug("CommHandler", "CardItem is null. Unable to display on the wear!");
                }
                break;
            }
            case 11: { // enqueue a card or raw data
                // Add the new RemoteCard to cardQueue.
                CardLogger.logVerbose("CommHandler", "handle Add Card to Queue");
                // Only two RemoteCard types are accepted. Type NONE needs CardInfo for its
                // identifier, raw data needs a key and non-null bytes, and any other type is
                // rejected.
                RemoteCard mRCard = (RemoteCard) msg.obj;
                if (mRCard == null) {
                    CardLogger.logError("CommHandler", "RemoteCard is null.");
                    return;
                } else {
                    CardIdentifier identifier = null;
                    if (mRCard.getType() == CardIdentifier.TYPE_NONE) {
                        Card.CardInfo cinfo = mRCard.content;
                        if (cinfo == null) {
                            CardLogger.logError("CommHandler", "Failed to get CardInfo for the new Card.");
                            return;
                        }
                        try {
                            identifier = new CardIdentifier(cinfo);
                        } catch (NullPointerException npe) {
                            CardLogger.logError("CommHandler", "Failed to create CardIdentifier for New Card In timeline");
                            return;
                        }
                        identifier.setType(CardIdentifier.TYPE_NONE);

                    } else if (mRCard.getType() == CardIdentifier.TYPE_RAW_DATA) {
                        // Raw data is keyed by its RemoteCard key. Unlike plain cards, it is
                        // dropped on disconnect rather than retried.
                        try {
                            identifier = new CardIdentifier(mRCard.key);
                        } catch (NullPointerException npe) {
                            CardLogger.logError("CommHandler", "Failed to create CardIdentifier for RawData");
                            return;
                        }
                        if (mRCard.getRawData() == null) {
                            CardLogger.logError("CommHandler", "RawData is Null in the new RemoteCard Received.");
                            return;
                        }
                        identifier.setType(CardIdentifier.TYPE_RAW_DATA);
                    } else {
                        CardLogger.logError("CommHandler", "RemoteCard is invalid type...");
                        return;
                    }

                    // The map entry is written only when the queue accepts the identifier, and
                    // dispatch is posted only when nothing is in flight.
                    if (cardQueue.add(identifier)) {
                        cardMap.put(identifier, mRCard);
                        if (cardQueue.canDispatch()) {
                            CardLogger.logVerbose("CommHandler", "New Card is added to queue & dispatching it.");
                            Message dispatch = Message.obtain(this, 99);
                            dispatch.sendToTarget();
                        } else {
                            CardLogger.logVerbose("CommHandler", "New Card is added to queue but waiting for the current card to transfer.");
                        }
                    } else {
                        CardLogger.logVerbose("CommHandler", "Not adding the card to pending Queue. Card already exists. ??");
                    }
                }
                break;
            }
            case 100: { // no ACK received in time, recover the blocked queue
                CardLogger.logError("CommHandler", "No ACK for the card transferred. Deadlock ?? ");
                // Any duplicate timeout messages are removed as well, so one timeout fires per
                // stuck item.
                removeMessages(100);
                // With connected protocol 4 the stuck item is dropped without retry, and a stuck
                // file is reported with status 6. With any other protocol the item is retried
                // through requeueCurrentCard.
                if (connectionManager != null && connectionManager.getConnectedProtocol() == 4) {
                    CardLogger.logError("CommHandler", "NO ACK received as Wearable is not connected to Cloud? Not retrying..");
                    CardIdentifier stuckCard = cardQueue.getCurrent();
                    if (stuckCard != null) {
                        if (stuckCard.isFile()) {
                            notifyFileSyncCompleted(currentFile.checksum, currentFile.filePath, 6);
                            deletePartFiles();
                            removeFileCard(stuckCard);
                        } else {
                            removeCard(stuckCard);
                        }
                    }
                } else {
                    CardLogger.logVerbose("CommHandler", "Adding the failed card to the end of the queue.");
                    requeueCurrentCard();
                }
                // The current entry is released in both branches, so the queue is no longer
                // blocked by the item that got no ACK.
                cardQueue.clearCurrent();
                // The next dispatch is posted only when items remain and the remote side is
                // reachable; otherwise the connected path resumes the queue.
                if (cardQueue.size() > 0 && isRemoteConnected()) {
                    Message dispatch = Message.obtain(this, 99);
                    dispatch.sendToTarget();
                }
                break;
            }
            case 99: { // dispatch the head of the queue
                int recieved = -1;
                CardLogger.logVerbose("CommHandler", "Entering in to dispatch head from Queue");
                CardLogger.logVerbose("CommHandler", "Handle Dispatch HEAD from the Queue Enter !.");

                if (!cardQueue.canDispatch()) {
                    CardLogger.logVerbose("CommHandler", "Waiting for the current Card to sent before sending the new card item.");
                    // make sure that the queue recovery is scheduled.
                    if (!hasMessages(100)) {
                        // Scheduled here only when missing, so a busy queue always has a pending
                        // recovery and repeated dispatch requests do not pile up timeouts.
                        CardLogger.logError("CommHandler", "Queue is busy but RECOVER_QUEUE_IF_BLOCKED is " + "NOT scheduled?. Scheduling it now.");
                        Message msg1 = Message.obtain(this, 100);
                        sendMessageDelayed(msg1, RECOVER_BLOCKED_QUEUE_TIME);
                    }

                } else if (cardQueue.size() < 1) {
                    CardLogger.logVerbose("CommHandler", "No Pending Cards in the queue.");
                } else {
                    // A card is dispatched now, so drop any pending queue recovery
                    removeMessages(100);

                    // The link is checked before dequeuing, so when it is down the items stay in
                    // the queue and only the current entry is cleared.
                    if (isRemoteConnected()) {

                        // The dequeued item becomes the one getCurrent returns to the ACK and
                        // timeout handlers until clearCurrent.
                        CardIdentifier nextCard = cardQueue.dequeueNext();
                        CardLogger.logVerbose("CommHandler", "Next Card key :" + nextCard.getKey());

                        RemoteCard next = null;
                        FileInfo nextfileInfo = null;
                        if (nextCard.isPlainCard()) {
                            // A plain card with no RemoteCard cannot be sent. It is dropped
                            // and the next item is dispatched right away.
                            next = cardMap.get(nextCard);
                            if (next == null) {
                                CardLogger.logVerbose("CommHandler", "CardInfo in the Queue is null." + "Discard it from the queue & master list");
                                removeCard(nextCard);
                                cardQueue.clearCurrent();
                                Message dispatch = Message.obtain(this, 99);
                                dispatch.sendToTarget();
                                return;
                            } else {
                                recieved = sendCard(next);
                                CardLogger.logVerbose("CommHandler", "Data sent to Communication manager: " + recieved);
                            }

                        } else if (nextCard.isDismiss()) {
                            // A dismissal queued by case 3 has a null map value. A RemoteCard is
                            // built from the key, with the same argument 1 that case 4 uses.
                            next = cardMap.get(nextCard);
                            if (next == null) {
                                next = new RemoteCard("/welrerio::/CardQHandler:CARD_DISMISSED:", 1, nextCard.getKey());
                            }

                            recieved = sendCard(next);
                            CardLogger.logVerbose("CommHandler", "Data sent to Communication manager: " + recieved);
                        } else if (nextCard.isDismissUri()) {
                            // Dismiss-by-URI and dismiss-all items send their stored RemoteCard. A
                            // null entry makes sendCard return -1, which takes the retry path
                            // below.
                            next = cardMap.get(nextCard);
                            CardLogger.logVerbose("CommHandler", "dispatching card for DismissCards with URI");
                            recieved = sendCard(next);
                            CardLogger.logVerbose("CommHandler", "Data sent to Communication manager: " + recieved);
                        } else if (nextCard.isDismissAll()) {
                            next = cardMap.get(nextCard);
                            CardLogger.logVerbose("CommHandler", "dispatching card for Dismissing All Cards");
                            recieved = sendCard(next);
                            CardLogger.logVerbose("CommHandler", "Data sent to Communication manager: " + recieved);
                        } else if (nextCard.isAction()) {
                            // An action with no RemoteCard keeps recieved at -1, which also takes
                            // the retry path below.
                            next = cardMap.get(nextCard);
                            if (next != null) {
                                recieved = sendCard(next);
                            }
                            CardLogger.logVerbose("CommHandler", "Data sent to Communication manager: For Action: " + recieved);
                        } else if (nextCard.isRawData()) {
                            next = cardMap.get(nextCard);
                            CardLogger.logVerbose("CommHandler", "Sending the Raw Data to Communication manager. ");
                            if (next == null) {
                                CardLogger.logVerbose("CommHandler", "RemoteCard is null. " + "Discard it from the queue & master list");
                                removeCard(nextCard);
                                cardQueue.clearCurrent();
                                Message dispatch = Message.obtain(this, 99);
                                dispatch.sendToTarget();
                                return;
                            }
                            recieved = sendCard(next);
                            CardLogger.logVerbose("CommHandler", "Data sent to Communication manager: " + recieved);
                        } else if (nextCard.isFile()) {
                            CardLogger.logVerbose("CommHandler", "Card is of type file info list");
                            // File cards are looked up in fileInfoMap, not cardMap, because case
                            // 12 stores their FileInfo there.
                            nextfileInfo = fileInfoMap.get(nextCard);
                            if (nextfileInfo == null) {
                                CardLogger.logDebug("CommHandler", "FileInfo is null. Discard it from the queue & file list");
                                removeFileCard(nextCard);
                                cardQueue.clearCurrent();
                                Message dispatch = Message.obtain(this, 99);
                                dispatch.sendToTarget();
                                return;
                            }
                            // The branches cover the file state. No file in progress starts
                            // a new one. The same path with a pending part resumes after the card
                            // was requeued between parts. Another file with a pending part puts
                            // this card back behind it. Anything else is reported as a mismatch
                            // (status 5) and dropped.
                            if (currentFile == null && currentPart == null) {
                                CardLogger.logVerbose("CommHandler", "Sending first part file from the file info list");
                                // currentFile must be set before nextPartFile, because the first
                                // call splits currentFile into partQueue.
                                currentFile = nextfileInfo;
                                CardLogger.logVerbose("CommHandler", "Getting next part file info from queue");
                                // A file that splits into no parts is reported with status 4 and
                                // cleared. recieved stays -1, so the retry path then runs with the
                                // file card already removed.
                                currentPart = nextPartFile();
                                if (currentPart != null) {
                                    notifyFileSyncStarted(currentFile.checksum, currentFile.filePath);
                                    CardLogger.logVerbose("CommHandler", "Start sending new file list");
                                    recieved = sendPartFile(currentPart, currentFile.checksum);
                                    CardLogger.logVerbose("CommHandler", "Data sent to Communication manager: " + recieved);
                                } else {
                                    CardLogger.logVerbose("CommHandler", "New file but no part files?");
                                    notifyFileSyncCompleted(currentFile.checksum, currentFile.filePath, 4);
                                    deletePartFiles();
                                    removeFileCard(nextCard);
                                }
                            } else if (currentFile != null && currentFile.filePath.equals(nextfileInfo.filePath) && currentPart != null) {
                                CardLogger.logVerbose("CommHandler", "Start sending existing file");
                                // The resend path sends currentPart, which the ACK handler has
                                // already advanced to the next part.
                                recieved = sendPartFile(currentPart, currentFile.checksum);
                                CardLogger.logVerbose("CommHandler", "Data sent to Communication manager: " + recieved);
                            } else if (currentFile != null && currentPart != null) {
                                CardLogger.logVerbose("CommHandler", "Another file is in progress. Add this file back to queue");
                                // Below the file priority, so the file in progress is dequeued
                                // first and this card is not taken straight back.
                                nextCard.setPriority(-2);
                                // With priority -2 the waiting file sorts behind the one in
                                // progress; otherwise dequeue could hand it back at once and loop.
                                cardQueue.add(nextCard);
                                cardQueue.clearCurrent();
                                Message dispatch = Message.obtain(this, 99);
                                dispatch.sendToTarget();
                                return;
                            } else {
                                // Something is wrong, clear the information and notify that file failed
                                CardLogger.logError("CommHandler", "Something is wrong. Files didn't match");
                                notifyFileSyncCompleted(currentFile.checksum, currentFile.filePath, 5);
                                deletePartFiles();
                                removeFileCard(nextCard);
                                cardQueue.clearCurrent();
                                Message dispatch = Message.obtain(this, 99);
                                dispatch.sendToTarget();
                                return;
                            }
                        }

                        // A negative return means sendData failed or sendCard got no RemoteCard or
                        // threw. This happens for an action or dismiss-by-URI card whose map entry is
                        // null. The card goes through the retry path and the next dispatch is
                        // posted at once.
                        if (recieved < 0) {
                            CardLogger.logError("CommHandler", "Failed to send the Data via communication manager.");
                            requeueCurrentCard();
                            cardQueue.clearCurrent();
                            Message dispatch = Message.obtain(this, 99);
                            dispatch.sendToTarget();
                        } else {
                            // The stored index is what the ACK handler compares with the ACK's
                            // transaction id.
                            cardQueue.setIndex(recieved);
                            // Add delayed message to recover the queue if we don't receive ack for the transfer

                            // Delay of 1 sec for every 5KB of data, at least 5 sec and at most 5 min.
                            // Default is 5 sec
                            int delay = RECOVER_BLOCKED_QUEUE_TIME;
                            // For RemoteCard items the length is that of toBytes(); for file parts
                            // it is pendingDataLength from sendPartFile.
                            int length = 0;
                            if (next != null) {
                                length = next.toBytes().length;
                            } else if (nextfileInfo != null) {
                                length = pendingDataLength;
                            }

                            if (length > 0) {
                                int LimitLength = 5 * 1024; // 5KB
                                int contDelay = 1000; // 1 sec for every 5KB
                                // Integer division makes 1 second per full 5 KB. For example,
                                // 20480 bytes gives 4 × 1000 = 4000 ms, raised to 5000. 100000
                                // bytes gives 19000 ms. 2000000 bytes gives 390000 ms, capped at
                                // 300000.
                                delay = ((length / LimitLength) * contDelay);
                                if (delay > 5 * 60 * 1000) {
                                    delay = 5 * 60 * 1000; //modify limit to 5min
                                } else if (delay < RECOVER_BLOCKED_QUEUE_TIME) {
                                    delay = RECOVER_BLOCKED_QUEUE_TIME;  //minimum default
                                }
                            }
                            // This timeout is cancelled by the matching ACK; otherwise message 100
                            // recovers the queue.
                            sendMessageDelayed(Message.obtain(this, 100), delay);
                        }
                    } else {
                        CardLogger.logVerbose("CommHandler", "Wearable is not connected. Wait for the service connected callback");
                        // The head stays in the queue because it was never dequeued, and
                        // onWearableConnected posts the dispatch when the link returns.
                        cardQueue.clearCurrent();
                    }
                }
                break;
            }

            case 12: { // enqueue files for transfer
                CardLogger.logVerbose("CommHandler", "handle add file info to Queue");
                // Bundle with the file paths and the transfer URI. Without either, nothing is
                // queued and no listener is told.
                Bundle filesInfo = (Bundle) msg.obj;
                String[] filePaths = filesInfo.getStringArray("key_file_paths");
                String uri = filesInfo.getString("key_file_transfer_uri");
                filesInfo.getString("key_notification_title");
                if (filePaths != null && uri != null) {
                    // Each FileInfo carries the transfer URI as checksum, so every file of one
                    // request reports to the same listener filter.
                    ArrayList<FileInfo> fileInfoList = buildFileInfoList(filePaths, uri);
                    if (fileInfoList == null) {
                        CardLogger.logError("CommHandler", "Failed to get FileInfoList for the file transfer.");
                        notifyFileSyncCompleted(uri, null, 3);
                        return;
                    }
                    int filesinserted = 0;
                    // Identifiers use a base time plus the file index, so files of one request get
                    // distinct ids. For example, three files queued at time T get T, T+1 and T+2.
                    long tempId = System.currentTimeMillis();
                    for (int i = 0; i < fileInfoList.size(); i++) {

                        CardIdentifier fileCardinfo = null;
                        try {
                            CardLogger.logVerbose("CommHandler", "Create card identifier for file : " + fileInfoList.get(i).filePath);
                            // The identifier's key is the file path. A path already queued is
                            // refused by add and reported below with status 2.
                            fileCardinfo = new CardIdentifier(fileInfoList.get(i).filePath, tempId + i);
                            fileCardinfo.setType(CardIdentifier.TYPE_FILE);
                        } catch (NullPointerException npe) {
                            CardLogger.logError("CommHandler", "Failed to create CardIdentifier for the file");
                            break;
                        }

                        //Add only if file not in queue .

                        if (cardQueue.add(fileCardinfo)) {
                            // Put the card in file map irrespective of if file queue is busy or not => else we get null while dispatching
                            CardLogger.logError("CommHandler", "Put card in file map");
                            // Stored only for accepted cards, so every queued file card has its
                            // FileInfo when dispatch looks it up.
                            fileInfoMap.put(fileCardinfo, fileInfoList.get(i));
                            filesinserted++;

                        } else {
                            CardLogger.logVerbose("CommHandler", "Not adding the file information to pending Queue. Same file information already exists. ??");
                            notifyFileSyncCompleted(fileInfoList.get(i).checksum, fileInfoList.get(i).filePath, 2);
                        }
                    }
                    // Check filesinserted to ensure that map has atleast 1 file to send
                    if (cardQueue.canDispatch() && filesinserted > 0) {
                        CardLogger.logVerbose("CommHandler", "New file information is added to queue & dispatching it.");
                        Message dispatch = Message.obtain(this, 99);
                        dispatch.sendToTarget();

                    } else {
                        CardLogger.logVerbose("CommHandler", "New file information is added to queue but waiting for the current card to transfer.");
                    }
                } else {
                    CardLogger.logError("CommHandler", "Failed to get FilePathList or uri.");
                    return;
                }
                break;
            }

            default:
                CardLogger.logDebug("CommHandler", "Not a Valid message to handle ");
                break;
        }
    }

    /**
     * Cancels the card's content intent, drops it from the intent map, removes every entry sharing
     * its key and forgets its delivery. The notification is dismissed by key whether or not the
     * card was found.
     */
    private void removeCardAndNotify(CardIdentifier card, String keyOfCard) {
        if (card != null) {
            PendingIntent pi = pendingIntents.get(card.getKey());
            if (pi != null) {
                pi.cancel();
            }
            pendingIntents.remove(card.getKey());
            removeCardsWithSameKey(card);
            transferredCards.remove(card);
        }
        if (keyOfCard != null) {
            dismissNotification(keyOfCard);
        }
    }

    /**
     * Matches plain cards whose stored payload equals the URI exactly. Queued items are not
     * touched.
     */
    private void removeCardsByUri(String searchUri) {
        if (cardMap == null || searchUri == null) {
            return;
        }

        Set<CardIdentifier> cards = cardMap.keySet();
        if (cards == null) {
            return;
        }
        Iterator<CardIdentifier> itr = cards.iterator();
        if (itr == null) {
            return;
        }
        ArrayList<CardIdentifier> deletedCards = new ArrayList<CardIdentifier>();
        for (; itr.hasNext(); ) {
            CardIdentifier item = itr.next();
            // The value is fetched before the type check, and only plain cards with a non-null
            // RemoteCard are compared.
            RemoteCard card = cardMap.get(item);
            if (item == null || !item.isPlainCard()) {
                continue;
            }
            // Exact string equality, so for example a card with payload "/a/b/" does not match a
            // request for "/a/b".
            if (card != null && searchUri.equals(card.getPayload())) {
                deletedCards.add(item);
                if (isCompanionDevice && item.getKey() != null) {
                    dismissNotification(item.getKey());
                }
            }
        }
        if (!(deletedCards.isEmpty())) {
            cardMap.removeAll(deletedCards);
            transferredCards.removeAll(deletedCards);
        }
        return;
    }

    /**
     * Returns true only when a non-file card is moved to the end within its retry limit. A file
     * card aborts the whole file with status 6 and returns false. With no current item it returns
     * false without changes.
     */
    private boolean requeueCurrentCard() {
        CardIdentifier failedCard = cardQueue.getCurrent();
        if (failedCard != null) {
            // check for a file card
            if (failedCard.isFile()) {
                // Notify and remove
                CardLogger.logError("CommHandler", "Card is file type. Cannot add card to queue.");
                // With no current file there is nothing to report or delete, and the file card is
                // left as it is.
                if (currentFile == null) {
                    CardLogger.logError("CommHandler", "mCurrentFileInfo is null. So return false.");
                    return false;
                }
                // deletePartFiles runs before removeFileCard because it needs currentFile and
                // currentPart, which removeFileCard sets to null.
                notifyFileSyncCompleted(currentFile.checksum, currentFile.filePath, 6);
                deletePartFiles();
                removeFileCard(failedCard);

            } else {
                //get the Cardinfo & delete it from the cardmap;
                RemoteCard failedRCard = cardMap.get(failedCard);
                // The map entry is removed before the retry check. Once incrementRetryCount
                // returns more than 3, or moveToEnd fails, the card is gone from the map. The
                // queue then holds no RemoteCard for it, so dispatch discards a plain-card or
                // raw-data entry.
                cardMap.remove(failedCard);
                // The count lives on the identifier, and a matching ACK for a plain card resets
                // it. While the returned count is 3 or less the card goes back to the end; once it
                // exceeds 3 the card is dropped.
                int retryCount = failedCard.incrementRetryCount();
                if (retryCount > 3) {
                    return false;
                }
                // Add the failed card to the end of the queue.
                if (cardQueue.moveToEnd(failedCard)) {
                    // The RemoteCard saved before the removal is restored, so the retried card
                    // still has its payload when it is dispatched.
                    cardMap.put(failedCard, failedRCard);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Progress percentages go to matching file listeners through the onFileError callback, with
     * the percentage as its third argument.
     */
    private void notifyFileSyncProgress(String uri, String filePath, int progress) {
        WearableLog.debug("CommHandler",
                "notifyFileSyncProgressChanged: uri : " + uri + " filePath : "
                        + filePath + " progress : " + progress);

        // Holding the list's lock serializes this broadcast with registrations and with other
        // broadcasts, and finishBroadcast must follow every beginBroadcast.
        synchronized (fileListeners) {
            int N = fileListeners.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    // The cookie is the payload given at registration, so a listener is called
                    // only if its stored filter array contains this exact URI.
                    if (matchesFileFilter(fileListeners.getBroadcastCookie(i)
                            .toString(), uri)) {
                        // A RemoteException from one listener is logged and the loop continues
                        // with the rest.
                        fileListeners.getBroadcastItem(i).onFileError(uri, filePath,
                                progress);
                    }
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
            fileListeners.finishBroadcast();
        }
    }

    /**
     * Start of a file transfer, delivered through onFileUploaded to listeners whose filter
     * contains the transfer URI.
     */
    private void notifyFileSyncStarted(String uri, String filePath) {
        WearableLog.debug("CommHandler", "notifyFileSyncStarted: uri : " + uri + " filePath : " + filePath);
        synchronized (fileListeners) {
            int N = fileListeners.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    if (matchesFileFilter(fileListeners.getBroadcastCookie(i).toString(), uri)) {
                        fileListeners.getBroadcastItem(i).onFileUploaded(uri, filePath);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            fileListeners.finishBroadcast();
        }
    }

    /**
     * Final status of a file transfer (1 on success, other numbers from the failure paths),
     * delivered through onFileProgress. Case 12 calls it with a null path.
     */
    private void notifyFileSyncCompleted(String uri, String filePath, int status) {
        WearableLog.debug("CommHandler",
                "notifyFileSyncCompleted: uri : " + uri + " filePath : " + filePath + " status: " + status);
        synchronized (fileListeners) {
            int N = fileListeners.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    if (matchesFileFilter(fileListeners.getBroadcastCookie(i).toString(), uri)) {

                        fileListeners.getBroadcastItem(i).onFileProgress(uri, filePath, status);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            fileListeners.finishBroadcast();
        }
    }

    /**
     * Called after a received file has been merged, passing the merged path through
     * onFileDownloaded.
     */
    private void notifyFileReceived(String uri, String filePath) {
        WearableLog.debug("CommHandler", "notifyOnFileReceived: uri : " + uri + " filePath : " + filePath);
        synchronized (fileListeners) {
            int N = fileListeners.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    if (matchesFileFilter(fileListeners.getBroadcastCookie(i).toString(), uri)) {
                        fileListeners.getBroadcastItem(i).onFileDownloaded(uri, filePath);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            fileListeners.finishBroadcast();
        }
    }

    /**
     * Nothing is broadcast for a null card or null bytes. Listeners are matched on the payload
     * URI.
     */
    private void notifyDataReceived(RemoteCard rcard) {
        if (rcard == null) {
            return;
        }
        String payLoad = rcard.getPayload();
        byte[] data = rcard.getRawData();
        WearableLog.debug("CommHandler", "notifyOnDataReceived: uri : " + payLoad);
        if (data == null) {
            CardLogger.logError("CommHandler", "Received Data is null.");
            return;
        }
        synchronized (cardListeners) {
            int N = cardListeners.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    if (matchesDataFilter(cardListeners.getBroadcastCookie(i).toString(), payLoad)) {
                        cardListeners.getBroadcastItem(i).onData(payLoad, data);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            cardListeners.finishBroadcast();
        }
    }

    /**
     * Reads the RemoteCard from cardMap, so callers run it before removing the entry. If the entry
     * is gone nothing is broadcast, and size comes from the stored card.
     */
    private void notifyDataSent(int status, CardIdentifier identifier, String jsonString) {
        RemoteCard card = cardMap.get(identifier);

        if (card == null) {
            return;
        }
        int size = card.getSize();
        final String payLoad = card.getPayload();
        String timeStamp = "";
        String original_uri = payLoad;
        // userdata is null for Paho deliveries and Bluetooth ACKs; there is nothing to parse then.
        if (jsonString != null) try {
            JSONObject jsonObj = new JSONObject(jsonString);
            // For packet type 9 the reported URI replaces the third path segment with "#" and the
            // timestamp comes from the JSON. A JSONException keeps the plain payload and an empty
            // timestamp.
            if (jsonObj.getInt("packet_type") == 9) {
                // For example, payload "/x/y/z" splits into "", "x", "y" and "z" and is rebuilt as
                // "/x/#/z", which listener filters must contain to match.
                String[] uri = payLoad.split("/");
                original_uri = uri[0] + "/" + uri[1] + "/#/" + uri[3];
                timeStamp = jsonObj.getString("timeStamp");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WearableLog.debug("CommHandler", "notifyOnDataSent: uri : " + original_uri);
        synchronized (cardListeners) {
            int N = cardListeners.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    if (matchesDataFilter(cardListeners.getBroadcastCookie(i).toString(), original_uri)) {
                        cardListeners.getBroadcastItem(i).onMessage(status, size, original_uri, timeStamp);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            cardListeners.finishBroadcast();
        }
    }

    /**
     * Tells listeners whose filter contains the payload that the other side dismissed the card,
     * through onError with the key. A null key skips the broadcast.
     */
    private void notifyCardDismissedOnRemote(String payLoad, String key) {
        WearableLog.debug("CommHandler", "notifyOnCardDismissedOnRemoteSide: key:" + key + "  uri:" + payLoad);

        if (key == null) {
            return;
        }
        synchronized (cardListeners) {
            int N = cardListeners.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    if (matchesDataFilter(cardListeners.getBroadcastCookie(i).toString(), payLoad)) {
                        cardListeners.getBroadcastItem(i).onError(key);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            cardListeners.finishBroadcast();
        }
    }

    private void notifyConnStateChanged(int status, int protocol, int connSubState) {
        WearableLog.debug("CommHandler", "notifyConnStateChanged: Enter : state: "
                + status + " protocol: " + protocol + " connSubState: " + connSubState);

        // Local broadcast of the new connection state
        Intent intent = new Intent();
        // The same status, protocol and sub state go out first as a local broadcast on this
        // action, then to the AIDL listeners.
        intent.setAction("com.welrerio.wearable.CONNECTION_STATUS_CHANGED");
        intent.putExtra("connection_status", status);
        intent.putExtra("connection_protocol", protocol);
        intent.putExtra("connection_sub_state", connSubState);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(service).sendBroadcast(intent);

        // Every card listener is called here regardless of its filter, with the sub state before
        // the protocol in onStatusChanged.
        synchronized (cardListeners) {
            int N = cardListeners.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    cardListeners.getBroadcastItem(i).onStatusChanged(status, connSubState, protocol);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            cardListeners.finishBroadcast();
        }
    }

    /**
     * Returns false when no displayer exists, as on the non-companion device, so case 13 then
     * stores nothing.
     */
    private boolean showCard(Card cardItem) {
        if (cardDisplayer != null) {
            return cardDisplayer.displayCueCard(cardItem);
        }
        return false;
    }

    /**
     * Passes the key to the displayer's displayText; nothing happens when there is no displayer.
     */
    private void dismissNotification(String key) {
        if (cardDisplayer != null) {
            cardDisplayer.displayText(key);
        }
    }

    /**
     * Builds the displayable Card from the RemoteCard's CardInfo and attaches PendingIntents aimed
     * at CommunicationService. The content intent carries the dismissal extras read in case 4, and
     * the delete intent and actions carry the action extras read in case 14.
     */
    private Card createCardItem(RemoteCard rcard) {
        CardLogger.logVerbose("CommHandler", "getCardItemFromRemoteCard: Enter..");

        Card.CardInfo info = rcard.content;
        if (info == null) {
            CardLogger.logError("CommHandler", "getCardItemFromRemoteCard: CardInfo is NULL..");
            return null;
        }
        Card.CardBuilder cardBuilder = new Card.CardBuilder();
        Intent intent = null;
        PendingIntent pendingIntent = null;
        // The counter makes each content intent's request code unique, so an earlier card's
        // PendingIntent keeps its own key and URI extras.
        pendingIntentCounter++;
        intent = new Intent(service, CommunicationService.class);
        intent.setAction("com.welrerio.wearable.ACTION_REMOTE_CUECARD_DISMISSED");
        intent.putExtra("REMOTE_CARD_ORIGINAL_URI", rcard.getPayload());
        intent.putExtra("remote_card_key", info.getKey());
        pendingIntent = PendingIntent.getService(service, pendingIntentCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        cardBuilder.setContentIntent(pendingIntent);

        RemoteCard.CardIntents cardIntents = rcard.intents;
        if (cardIntents != null) {

            int cardDeleteIntentID = cardIntents.deleteIntent;
            // A delete intent is attached only for a positive id, and that id serves as both
            // request code and action id.
            if (cardDeleteIntentID > 0) {
                intent = new Intent(service, CommunicationService.class);
                intent.setAction("com.welrerio.wearable.ACTION_REMOTE_CUECARD_ACTION");
                intent.putExtra("REMOTE_CARD_ORIGINAL_URI", rcard.getPayload());
                intent.putExtra("remote_card_key", info.getKey());
                intent.putExtra("remote_cuecard_action_id", cardIntents.deleteIntent);
                // Request codes here are action ids. FLAG_UPDATE_CURRENT updates the extras of an
                // existing PendingIntent with the same request code and intent instead of creating
                // a new one.
                pendingIntent = PendingIntent.getService(service, cardIntents.deleteIntent, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                cardBuilder.setDeleteIntent(pendingIntent);
            }

            RemoteCard.CardAction[] actions = cardIntents.actions;
            if (actions != null) {
                for (int i = 0, alength = actions.length; i < alength; i++) {
                    RemoteCard.CardAction action = actions[i];
                    // Null entries in the action array are skipped, and the remaining actions keep
                    // their array order.
                    if (action == null) {
                        CardLogger.logVerbose("CommHandler", "getCardItemFromRemoteCard:" + "OtherAction is Null.. i: " + i);
                        continue;
                    }
                    intent = new Intent(service, CommunicationService.class);
                    intent.setAction("com.welrerio.wearable.ACTION_REMOTE_CUECARD_ACTION");
                    intent.putExtra("REMOTE_CARD_ORIGINAL_URI", rcard.getPayload());
                    intent.putExtra("remote_card_key", info.getKey());
                    intent.putExtra("remote_cuecard_action_id", action.actionId);
                    pendingIntent = PendingIntent.getService(service, action.actionId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    cardBuilder.addAction(action.icon, action.title, pendingIntent, action.getLevel(), action.getTargetUri(), action.order);
                }
            }
        }
        Card card = null;
        try {
            // Card.create can throw InstantiationException, in which case null is returned and
            // case 13 logs that nothing is displayed.
            card = Card.create(info, cardBuilder.build());
        } catch (InstantiationException e) {
            CardLogger.logError("CommHandler", "Failed to create CardItem from cardInfo");
        }
        return card;
    }

    /**
     * registerCardListener uses this to refuse a second registration with the same searchPath.
     */
    private boolean hasDataFilter(String searchPayload) {
        return dataFilters.containsKey(searchPayload);
    }

    /**
     * Looks up the filters stored under the cookie and requires an exact member. An unknown cookie
     * or empty array matches nothing.
     */
    private boolean matchesDataFilter(String searchPayload, String receivedPayload) {
        String[] filters = dataFilters.get(searchPayload);
        if (filters != null) {
            return Arrays.asList(filters).contains(receivedPayload);
        }
        return false;
    }

    /**
     * Returns false for missing arguments, an empty filter array, a searchPath already registered,
     * or a failed register. Filters are stored only after the register call succeeds.
     */
    public boolean registerCardListener(CommunicationServiceCallback callback, String searchPath, String[] filters) {
        synchronized (cardListeners) {
            if (callback == null || searchPath == null || filters == null || filters.length <= 0) {
                return false;
            }
            if (hasDataFilter(searchPath)) {
                return false;
            }
            if (cardListeners.register(callback, searchPath)) {
                putDataFilter(searchPath, filters);
                return true;
            }
            return false;
        }
    }

    /**
     * Unregisters the callback and drops the filters stored under the given payload, which should
     * be the searchPath used at registration.
     */
    public void unregisterCardListener(CommunicationServiceCallback callback, String payload) {
        synchronized (cardListeners) {
            if (callback == null || payload == null) {
                return;
            }
            cardListeners.unregister(callback);
            removeDataFilter(payload);
        }
    }

    private void putDataFilter(String payload, String[] filter) {
        dataFilters.put(payload, filter);
    }

    private void removeDataFilter(String payload) {
        dataFilters.remove(payload);
    }

    /**
     * Unlike card listeners, a payload that is already registered is accepted, and putFileFilter
     * then replaces the filters stored for that cookie.
     */
    public boolean registerFileListener(FileSyncCallback callback, String payload, String[] filters) {
        synchronized (fileListeners) {
            if (callback == null || payload == null || filters == null || filters.length <= 0) {
                return false;
            }
            if (fileListeners.register(callback, payload)) {
                putFileFilter(payload, filters);
                return true;
            }
            return false;
        }
    }

    /**
     * Removes the callback and the filters under payload, which also affects any other listener
     * registered with the same payload.
     */
    public void unregisterFileListener(FileSyncCallback callback, String payload) {
        synchronized (fileListeners) {
            if (callback == null || payload == null) {
                return;
            }
            fileListeners.unregister(callback);
            removeFileFilter(payload);
        }
    }

    private void putFileFilter(String payload, String[] filter) {
        fileFilters.put(payload, filter);
    }

    private void removeFileFilter(String payload) {
        fileFilters.remove(payload);
    }

    /**
     * Ids below 1 are ignored, matching the check in case 15. Valid replies go to the service's
     * sendRemoteReply.
     */
    private void forwardToService(int id, String msgReply) {
        if (id < 1) {
            return;
        }
        service.sendRemoteReply(id, msgReply);
    }

    /**
     * File-listener version of matchesDataFilter: the filters stored under the cookie must contain
     * the URI exactly.
     */
    private boolean matchesFileFilter(String searchPayload, String receivedPayload) {
        String[] filters = fileFilters.get(searchPayload);
        if (filters != null) {
            return Arrays.asList(filters).contains(receivedPayload);
        }
        return false;
    }

    /**
     * One FileInfo per non-null path. Extension and MIME type come from FileUtils, and whether the
     * file exists is not checked here.
     */
    private ArrayList<FileInfo> buildFileInfoList(String[] filePaths, String uri) {
        ArrayList<FileInfo> fileInfo = new ArrayList<FileInfo>();

        for (String path : filePaths) {
            if (path == null) {
                continue;
            }
            File f = new File(path);

            FileInfo info = new FileInfo();
            info.file = f;
            info.filePath = path;
            info.fileName = f.getName();
            info.extension = FileUtils.getFileExtension(Uri.fromFile(f));
            info.mimeType = FileUtils.getMimeType(Uri.fromFile(f), service);
            // checksum holds the transfer URI rather than a hash, and listener filtering and the
            // part transfer URI both rely on that.
            info.checksum = uri;
            fileInfo.add(info);
        }
        return fileInfo;
    }

    /**
     * Resets all file-transfer state as well as the queue and map entries, so the next file card
     * reaches dispatch's first-part branch. Callers delete part files first, because currentPart
     * is needed to find them.
     */
    private void removeFileCard(CardIdentifier cardinfo) {
        CardLogger.logVerbose("CommHandler", "Remove from file list and queue" + cardinfo.getKey());
        try {
            cardQueue.remove(cardinfo);
        } catch (NoSuchElementException e) {
            CardLogger.logVerbose("CommHandler", "Item does not exists in the pending queue." + cardinfo.getKey());
        }
        fileInfoMap.remove(cardinfo);
        currentFile = null;
        currentPart = null;
        pendingDataLength = 0;
        partQueue = null;
    }

    /**
     * Encodes one part with its directory, bytes, names, count and extension, then sends it to the
     * publish address. The return value is the transaction id, or -1 for a null part.
     */
    private int sendPartFile(PartInfo part, String key) {
        if (part == null) {
            return -1;
        }
        // The URI is this fixed prefix plus key, which the callers pass as currentFile.checksum
        // (the transfer URI).
        String uri = "/welrerio::/CardQHandler:FILE_TRANSFER:" + key;

        JsonBundle fileBundle = new JsonBundle();

        fileBundle.putString("directory", part.dirPath);
        fileBundle.loadFile("part_file", part.file);
        fileBundle.putString("part_file_name", part.partName);
        fileBundle.putString("original_file_name", part.fileName);
        fileBundle.putInt("part_count", part.count);
        fileBundle.putString("file_extension", part.tag);

        // The keys written here (part_file_name, part_count, original_file_name and part_file) are
        // the ones mergePartFile reads on the receiving side.
        byte[] data = fileBundle.toBase64();
        WearableLog.debug("CommHandler", "starting sync, uri = " + key);
        // Recorded before sending so dispatch can size the ACK timeout for this part.
        pendingDataLength = data.length;
        // Message type is 9 for watch type 2 and 0 otherwise, matching sendCard.
        int retValue = TransferManager.getInstance().sendData(connectionManager.getPublishAddress(), uri, data,
                (2 == CommPreferences.getWatchType(service)) ? 9 : 0);
        return retValue;
    }

    /**
     * Returns sendData's transaction id, or -1 for a null RemoteCard or any exception. Dispatch
     * treats a negative value as a failed send.
     */
    private int sendCard(RemoteCard remote) {
        int retValue = -1;
        if (remote == null) {
            return retValue;
        }
        try {

            String recepientId = null;
            String protocolUri = null;
            int msgType = 0;
            byte[] rawData;
            // Raw data goes to the recipient in getExtra under its payload URI as bare bytes.
            // Every other type goes to the publish address under remote.action as the serialized
            // RemoteCard.
            if (remote.getType() == CardIdentifier.TYPE_RAW_DATA) {
                recepientId = remote.getExtra();//Get the recepient Id
                protocolUri = remote.getPayload(); //uri
                rawData = remote.getRawData();
            } else {
                // Get message type and recepient address
                recepientId = connectionManager.getPublishAddress();
                protocolUri = remote.action;
                rawData = remote.toBytes();
            }

            // The same watch-type rule as sendPartFile picks message type 9; otherwise it stays 0.
            if (2 == CommPreferences.getWatchType(service)) {
                msgType = 9;
            }

            retValue = TransferManager.getInstance().sendData(recepientId, protocolUri, rawData, msgType);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * The first call after removeFileCard splits currentFile, so currentFile must already be set.
     * It returns null once every part has been polled.
     */
    public PartInfo nextPartFile() {
        if (partQueue == null) {
            populatePartFiles();
        }
        return partQueue.poll();
    }

    /**
     * Splits currentFile with FileUtils and queues the parts in order. Each part gets the total
     * count, so a file split into 3 parts sends count 3 with every part.
     */
    private void populatePartFiles() {
        WearableLog.debug("CommHandler", "Populating partfiles, file info-->fileName = " + currentFile.fileName + ", file=" + currentFile.file);
        partQueue = new LinkedList<PartInfo>();
        ArrayList<PartInfo> partList;

        // 524288 is the size argument passed to FileUtils.splitFile for each part.
        partList = FileUtils.splitFile(service, currentFile.file, currentFile.fileName, currentFile.extension, 524288);

        int partCount = partList.size();
        for (PartInfo part : partList) {
            part.count = partCount;
            partQueue.add(part);
        }
    }

    /**
     * Writes each received part under filesDir/partFiles/<original name>/<part name>. Once the
     * directory holds at least part_count files, the parts are merged and file listeners are told
     * the merged path.
     */
    private void mergePartFile(String uri, byte[] partFileBytes) {

        JsonBundle fileBundle = new JsonBundle(partFileBytes);
        String partName = fileBundle.getString("part_file_name");
        int partFileCount = fileBundle.getInt("part_count");
        String originalName = fileBundle.getString("original_file_name");

        // partFilesRoot is the directory that every received part must stay inside.
        File partFilesRoot = new File(service.getFilesDir(), "partFiles");
        String partFileDirPath = service.getFilesDir() + "/partFiles/" + originalName;
        String partFilePath = partFileDirPath + "/" + partName;
        File fileDir = new File(partFileDirPath);
        // Both the per-file directory and the part path are canonicalized and must lie strictly
        // inside their parent. For example, an original name of "../x" resolves outside partFiles
        // and the part is discarded.
        if (!isInsideDir(partFilesRoot, fileDir) || !isInsideDir(fileDir, new File(partFilePath))) {
            CardLogger.logError("CommHandler", "Invalid part file name received. originalName=" + originalName + ", partName=" + partName);
            return;
        }
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        // A part whose name has already been received is written over the same path, so repeats do
        // not raise the file count.
        fileBundle.saveToFile("part_file", partFilePath);
        // The merge trigger counts directory entries. For example, with part_count 3, the third
        // distinct part saved gives 3 entries and starts the merge.
        int filesInDirCount = fileDir.list().length;
        WearableLog.debug("CommHandler", "part files merge, partFileCount =  " + partFileCount +
                ", filesInDir = " + filesInDirCount + ", originalName=" + originalName + ", partName=" + partName);

        if (filesInDirCount >= partFileCount) {
            String mergedFilePath = null;
            // The merged file goes to PathConstants.welrerioWareDir; a null path from mergeParts
            // means no notification is sent.
            mergedFilePath = FileUtils.mergeParts(fileDir, originalName, PathConstants.welrerioWareDir);
            if (mergedFilePath != null) {
                // File Sync Successful, notify
                notifyFileReceived(uri, mergedFilePath);
            }
        }
    }

    /**
     * Compares canonical paths and requires the directory path followed by a separator as prefix.
     * The directory itself is rejected, and so is a sibling such as "/f/partFilesX/a" when the
     * directory is "/f/partFiles".
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Any IOException while canonicalizing counts as outside, so the part is rejected.
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes the sending side's part directory of the current file. Both currentFile and
     * currentPart must be set, which is why every caller runs it before removeFileCard.
     */
    private void deletePartFiles() {
        if (currentFile == null || currentPart == null) {
            return;
        }

        // The directory is taken from the current part, since the split parts of one file share
        // it.
        File partDir = new File(currentPart.dirPath);
        if (partDir.exists()) {
            File[] content = partDir.listFiles();
            // Each file in the directory is deleted before the directory itself, because
            // File.delete removes only empty directories.
            for (File f : content) {
                f.delete();
            }
            partDir.delete();
        }

    }
}

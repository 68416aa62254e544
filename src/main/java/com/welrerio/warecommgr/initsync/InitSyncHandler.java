package com.welrerio.warecommgr.initsync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrerio.warecommgr.CommunicationService;
import com.welrerio.warecommgr.ConnectionManager;
import com.welrerio.warecommgr.agent.AgentHandler;
import com.welrerio.warecommgr.initsync.WearableHelper.SyncState;
import com.welrerio.warecommgr.log.MqttBrokerConfig;
import com.welrerio.warecommgr.log.WearableLog;
import com.welrerio.warecommgr.storage.CommPreferences;
import com.welrerio.warecommgr.transfer.TransferManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Handles the initial sync handshake between the phone and the wearable
 * and the agent by agent sync that follows it.
 */
public class InitSyncHandler extends Handler {
    private static final String TAG = "InitSyncHandler";

    private CommunicationService service;
    /**
     * Static, so every new handler overwrites this value for all instances.
     */
    private static boolean enabled;
    /**
     * Stays -1 until init data is read, which resets it to 0. finishSync hands whatever value it
     * holds to the service.
     */
    private int syncResult = -1;

    public InitSyncHandler(Looper looper, Context context) {
        super(looper);
        // The context must be the CommunicationService itself; any other context throws
        // ClassCastException here.
        service = (CommunicationService) context;
        enabled = ConnectionManager.isWatch();
    }

    /**
     * Send the data of the agent being synced to the remote device.
     *
     * @param name  Agent name which is to be sent
     * @param displayName Display name of the agent
     */
    private void sendSyncData(String name, String displayName) {
        WearableLog.debug(TAG, "Inside sendSyncData ");
        // The trailer is empty because a sync-data packet is only the header plus the display
        // name.
        byte[] syncData = new byte[0];
        // Listeners see this agent as SYNCING before its packet goes out.
        broadcastSyncState(SyncState.SYNCING, name, displayName);
        MessageBody body = new MessageBody();
        // Header bytes are connection status, sync state, packet kind 0 and the byte length of the
        // display name.
        ArrayList<Integer> arrayList = new ArrayList<>(4);
        arrayList.add(0, service.getConnectionStatus(service));
        arrayList.add(1, WearableHelper.getSyncState(service));
        body.setPayload(displayName);
        arrayList.add(2, 0);
        arrayList.add(3, body.getLength());
        byte[] message = body.getPayload();

        byte[] headers = new byte[4];
        for (int k = 0; k < 4; k++) {
            // The cast keeps only the low 8 bits of each value, so the receiver reads the length
            // back as 0 to 255.
            headers[k] = (byte) (int) arrayList.get(k);
        }

        sendPacket("com.welrerio.wearable.INIT_SYNC_URI", concatPackets(headers, message, syncData));
    }

    /**
     * Called after successfully sending a data item to the peer device.
     *
     * @param bundle A bundle containing packet payload data.
     */
    private void onUriSent(Bundle bundle) {
        String uri = bundle.getString("init_uri");
        WearableLog.debug(TAG, "Init data has been sent on uri " + uri);

        // Only a sent SYNC_COMPLETE ends the sync on this side. The receiving side ends it in
        // dispatchInitData.
        if ("com.welrerio.wearable.INIT_MSG_ACK_URI".equals(uri)) {
            WearableLog.verbose(TAG, "Init Ack has been sent to phone");
        } else if ("com.welrerio.wearable.INIT_SYNC_COMPLETE_URI".equals(uri)) {
            finishSync();
        }
    }

    /**
     * Acknowledge the sync data received from the remote device.
     *
     * @param name Agent name
     */
    private void sendSyncAck(String name) {
        WearableLog.debug(TAG, "Inside sendSyncAckData ");
        // The ACK carries WearableHelper's pending name.
        sendUriPacket("com.welrerio.wearable.INIT_SYNC_ACK_URI");
    }

    /**
     * Finishes the sync process by setting state to SYNC_COMPLETE, broadcasting
     * the change and passing the sync result to the service.
     */
    private void finishSync() {
        // syncResult is whatever the last read of init data set, or -1 if no read has run.
        WearableHelper.setSyncState(service, SyncState.SYNC_COMPLETE);
        broadcastSyncState(SyncState.SYNC_COMPLETE, "", "");
        WearableHelper.setSubConnState(service, syncResult);
        service.requestWearableAction(syncResult);
    }

    /**
     * Tell the remote device that the versions do not match.
     */
    private void sendBadMatch() {
        // The payload is the fixed key from getProtocolKey; the peer stores it as the remote
        // version in handleBadMatch.
        sendPacket("com.welrerio.wearable.INIT_MSG_BAD_MATCH", getProtocolKey());
        broadcastNoSync();
    }

    private void sendInitMsg() {
        sendInitPacket("com.welrerio.wearable.INIT_MSG_URI");
    }

    /**
     * Send SYNC_COMPLETE to remote device
     */
    private void sendSyncCompleteMessage() {
        // Sends one zero byte; on receipt dispatchInitData acts on the uri alone for this packet.
        byte[] empty = new byte[1];
        sendPacket("com.welrerio.wearable.INIT_SYNC_COMPLETE_URI", empty);
    }

    /**
     * Called to start sync Next available agent.
     *
     */
    private void syncNextAgent() {
        // Sends the next agent's display name and then queues message 5 so its AgentHandler is
        // contacted. With no agent left, or none registered, it sends SYNC_COMPLETE.
        String agentName = getNextAgent(service);
        WearableLog.debug(TAG, "Syncing agent name is: " + agentName);
        if (agentName != null && !agentName.isEmpty()) {
            AgentHandler handler = service.getAgentHandler(agentName);
            if (null == handler) {
                WearableLog.debug(TAG, "Failed to get AgentHandler for Agent: " + agentName);
                // An agent without a handler is recorded as done and skipped; resumeSync moves on
                // to the one after it.
                resumeSync(agentName);
            } else {
                String displayName = handler.getDisplayName();
                WearableHelper.setSyncingAgentName(service, displayName);
                sendSyncData(agentName, displayName);
                // Queued rather than handled inline, so it runs after the current message
                // finishes.
                Message m = new Message();
                m.obj = handler;
                m.what = 5;
                sendMessage(m);
            }
        } else { //No more agents to sync.
            WearableLog.debug(TAG, "No more agents to sync. Send Sync complete !.");
            sendSyncCompleteMessage();
        }
    }

    /**
     * Handles init data received or sent, sync requests and agent sync steps.
     *
     * @param message The message data
     */
    @Override
    public void handleMessage(Message message) {
        // 1 is received init data, 2 is init data sent, 3 sends a sync ACK, 4 sends the init
        // message, 5 contacts an agent handler, 6 resumes after the agent in obj, and 7 sends the
        // iOS init message.
        switch (message.what) {
            case 1:
                dispatchInitData((Bundle) message.obj);
                break;
            case 2:
                onUriSent((Bundle) message.obj);
                break;
            case 3:
                sendSyncAck((String) message.obj);
                break;
            case 4:
                sendInitMsg();
                break;
            case 5:
                AgentHandler agentHandler = (AgentHandler) message.obj;
                Message messageSync = new Message();
                messageSync.what = 1013;
                // replyTo lets the agent handler answer back to this handler.
                messageSync.replyTo = new Messenger(this);
                agentHandler.sendMessage(messageSync);
                break;
            case 6:
                // Ignored once the sync is complete, so a late reply cannot restart the agent
                // chain.
                if (!WearableHelper.isSyncComplete(service)) {
                    String lastAgent = (String) message.obj;
                    resumeSync(lastAgent);
                }
                break;
            case 7:
                sendPacket("com.welrerio.wearable.INIT_MSG_IOS_URI", new byte[1]);
                break;
            default:
                break;
        }
    }

    /**
     * Notify Settings UI that no sync will be performed.
     */
    private void broadcastNoSync() {
        WearableHelper.logVersions(service);
        Intent intent = new Intent();
        intent.setAction("com.welrerio.wearable.SYNC_STATUS_CHANGED");
        intent.putExtra("sync_status", SyncState.NO_SYNC);
        intent.putExtra("sync_info", -1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    /**
     * Continue data sync.
     *
     * @param agent Name of the agent after which we need to start the sync.
     */
    private void resumeSync(String agent) {
        WearableLog.debug(TAG, "Last synced agent is: " + agent);
        // Stored first so getNextAgent, reached through syncNextAgent, continues after this agent.
        WearableHelper.setAgentName(service, agent);
        if (!isLastAgent(agent)) {
            syncNextAgent();
        } else { //All the agents sync complete
            WearableLog.debug(TAG, "Send sync complete no agents to sync");
            sendSyncCompleteMessage();
        }
    }

    /**
     * Send initial packet data on given Action.
     *
     * @param action init_msg or init_sync_msg
     */
    private void sendInitPacket(String action) {
        sendPacket(action, buildInitPacket(WearableHelper.getSyncState(service), action));
    }

    /**
     * Send Ack message on given Action.
     *
     * For the init msg ACK, send device info followed by watch info.
     * For the init sync ACK, send the pending agent name.
     * @param action needs to passed depending on the type of ACK required.
     */
    private void sendUriPacket(String action) {
        // Only the two ACK uris are valid. For any other uri dataList gets two entries and the
        // header loop throws IndexOutOfBoundsException.
        byte[] watchInfo = null;
        byte[] agentNameInfo = null;
        int dataSyncState = 0;
        int status = 0;
        // Only the init-message ACK reports real status and stored state; a sync ACK always
        // reports status 0 and SYNCING.
        if ("com.welrerio.wearable.INIT_MSG_ACK_URI".equals(action)) {
            dataSyncState = WearableHelper.getSyncState(service);
            status = service.getConnectionStatus(service);
        } else {
            dataSyncState = WearableHelper.SyncState.SYNCING.ordinal();
        }

        WearableLog.verbose(TAG, "Create init packet for the uri: " + action + " dataSyncState: " + dataSyncState);

        MessageBody body = new MessageBody();
        ArrayList<Integer> dataList = new ArrayList<>(4);
        dataList.add(0, status);
        dataList.add(1, dataSyncState);
        if ("com.welrerio.wearable.INIT_MSG_ACK_URI".equals(action)) {
            body.setPayload("Device Info");
            dataList.add(2, 0);
            dataList.add(3, body.getLength());
            agentNameInfo = body.getPayload();
            watchInfo = WearableHelper.buildWatchInfo(service);
            // Receiving the init message while not complete starts a sync on this side: refresh,
            // store SYNCING and broadcast it.
            if (!WearableHelper.isSyncComplete(service)) {
                service.requestRefresh();
                WearableHelper.setSyncState(service, SyncState.SYNCING);
                broadcastSyncState(SyncState.SYNCING, "", "");
            }
        } else if ("com.welrerio.wearable.INIT_SYNC_ACK_URI".equals(action)) {
            body.setPayload(WearableHelper.getPendingName());
            dataList.add(2, 1);
            dataList.add(3, body.getLength());
            agentNameInfo = body.getPayload();
            watchInfo = new byte[1];
        }

        byte[] headers = new byte[4];
        for (int k = 0; k < 4; k++) {
            headers[k] = (byte) (int) dataList.get(k);
        }

        sendPacket(action, concatPackets(headers, agentNameInfo, watchInfo));
    }

    /**
     * Bad Match, application handling.
     * Stores the remote version and notifies that no sync will be performed.
     *
     * @param data remote version bytes
     */
    private void handleBadMatch(byte[] data) {
        // data must hold the bytes made by MqttBrokerConfig.intToBytes, as the peer's
        // getProtocolKey sends.
        int version = MqttBrokerConfig.bytesToInt(data);
        CommPreferences.setRemoteCommgrVersion(service, version);
        broadcastNoSync();
    }

    /**
     * Broadcast state changes to any listeners.
     *
     * @param syncState new sync state
     * @param name agent name, not added when empty
     * @param displayName agent display name, not added when empty
     */
    private void broadcastSyncState(SyncState syncState, String name, String displayName) {
        WearableLog.debug(TAG, "Notifying data sync state change: " + syncState + " name: " + name + " displayName: " + displayName);
        Intent intent = new Intent();
        intent.setAction("com.welrerio.wearable.SYNC_STATUS_CHANGED");
        intent.putExtra("sync_status", syncState);

        // A null or empty name is left out of the intent.
        if (!TextUtils.isEmpty(name)) {
            intent.putExtra("agent_name", name);
        }

        if (!TextUtils.isEmpty(displayName)) {
            intent.putExtra("agent_display_name", displayName);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    /**
     * Dispatch received init data by its uri.
     *
     * @param bundle Message data
     */
    private void dispatchInitData(Bundle bundle) {
        // Unknown uris are ignored.
        byte[] data = bundle.getByteArray("init_data");
        String uri = bundle.getString("init_uri");
        WearableLog.debug(TAG, "Init data has been received on uri: " + uri);

        if ("com.welrerio.wearable.INIT_MSG_URI".equals(uri)
                || "com.welrerio.wearable.INIT_SYNC_URI".equals(uri)) {
            WearableLog.verbose(TAG, "Init msg or sync data has been received read and send ACK");
            readInitDataOnWearable(data, uri);
        } else if ("com.welrerio.wearable.INIT_MSG_ACK_URI".equals(uri)
                || "com.welrerio.wearable.INIT_SYNC_ACK_URI".equals(uri)) {
            WearableLog.verbose(TAG, "MSG ACK or SYNC ACK has been received for init msg to start initial sync");
            readInitDataOnPhone(data, uri);
        } else if("com.welrerio.wearable.INIT_SYNC_COMPLETE_URI".equals(uri)) {
            // The receiver of SYNC_COMPLETE finishes on receipt; the sender finishes in onUriSent.
            finishSync();
        } else if("com.welrerio.wearable.INIT_MSG_BAD_MATCH".equals(uri)) {
            handleBadMatch(data);
        }
    }

    /**
     * Handle the Info received on the Wearable as a part of different UR.
     *
     * @param message Message received.
     * @param uri Uniform resource Identifier used.
     */
    private void readInitDataOnWearable(byte[] message, String uri) {
        // Packet layout is status, sync state, kind, name length, then the name, then app info. A
        // packet shorter than its header or its length byte claims lands in the catch below, and
        // nothing is sent.
        byte[] payload;
        // Reset per packet; it stays 0 unless a branch below merges the statuses.
        syncResult = 0;
        try {
            //Get the status and dataSyncState from the message
            byte status = message[0];
            byte remoteDataSyncState = message[1];
            //Get the DisplayName length
            int displayNameLen = message[3] & 0xFF;

            int dataSyncState = WearableHelper.getSyncState(service);

            int connectionStatus = service.getConnectionStatus(service);
            WearableLog.verbose(TAG, " readInitDataOnWearable "
                    + " dataSyncState: " + dataSyncState
                    + " remoteDataState: " + remoteDataSyncState);
            // The peer is not syncing and the local state is unset, so NO_SYNC is adopted. Both
            // states then match and the name-parsing branch below runs.
            if ((remoteDataSyncState == SyncState.NO_SYNC.ordinal())
                    && (dataSyncState == SyncState.SYNC_NA.ordinal())) {
                WearableHelper.setSyncState(service, SyncState.NO_SYNC);
                dataSyncState = WearableHelper.getSyncState(service);
            } else if (remoteDataSyncState == SyncState.SYNC_NA.ordinal()) {
                if (dataSyncState == remoteDataSyncState) {
                    WearableLog.verbose(TAG, "Data sync state matched with phone's data sync state send back ACK " + uri);
                    if ("com.welrerio.wearable.INIT_MSG_URI".equals(uri)) {
                        sendUriPacket("com.welrerio.wearable.INIT_MSG_ACK_URI");
                    }
                    syncResult = service.mergeStatus(status, connectionStatus);
                    WearableHelper.setSubConnState(service, syncResult);
                }
                return;
            }
            //If dataSyncState is same, then to proceed with init sync process across devices,
            // DataSyncState is checked from the payload of the init_msg received
            if (dataSyncState == remoteDataSyncState) {
                WearableLog.verbose(TAG, "Data sync state matched with phone's data sync state send back ACK " + uri);
                //1. When both sync complete at start - no need for deeper processing
                if (dataSyncState == SyncState.SYNC_COMPLETE.ordinal()) {
                    if ("com.welrerio.wearable.INIT_MSG_URI".equals(uri)) {
                        sendUriPacket("com.welrerio.wearable.INIT_MSG_ACK_URI");
                    }

                    syncResult = service.mergeStatus(status, connectionStatus);
                    WearableHelper.setSubConnState(service, syncResult);
                } else {//2. when both are in syncing state or init state
                    // The display name starts at offset 4, and the rest of the packet after it is
                    // app info.
                    byte[] displayNameByte = new byte[displayNameLen];
                    System.arraycopy(message, 4, displayNameByte, 0, displayNameLen);
                    String agentDisplayName = WearableHelper.bytesToText(displayNameByte);
                    WearableLog.debug(TAG, "Syncing agent names is: " + agentDisplayName);

                    int index = 4 + displayNameLen;
                    payload = new byte[message.length - index];
                    System.arraycopy(message, index, payload, 0, payload.length);
                    // Sync data only records the agent being synced; this method sends nothing
                    // back for it.
                    if ("com.welrerio.wearable.INIT_SYNC_URI".equals(uri)) {
                        WearableHelper.setPendingName(agentDisplayName);
                        WearableHelper.setSyncingAgentName(service, agentDisplayName);
                        WearableHelper.setAgentName(service, agentDisplayName);
                        broadcastSyncState(SyncState.SYNCING, agentDisplayName, agentDisplayName);
                    } else if ("com.welrerio.wearable.INIT_MSG_URI".equals(uri)) {
                        WearableHelper.applyAppInfo(service, payload);
                        if (WearableHelper.isVersionCompatible(service)) {
                            sendUriPacket("com.welrerio.wearable.INIT_MSG_ACK_URI");
                        } else {
                            // An incompatible version gets BAD_MATCH instead of an ACK.
                            sendBadMatch();
                            return;
                        }
                    }
                }
            } else {
                WearableLog.debug(TAG, "Wearable and phone are in different data sync state");
                // The ACK still goes back, so the phone sees the differing state and also moves to
                // SYNC_ERROR.
                sendUriPacket("com.welrerio.wearable.INIT_MSG_ACK_URI");
                handleSyncError(remoteDataSyncState);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Only out-of-bounds reads are caught; any other exception reaches the caller.
            WearableLog.error(TAG, "FIXME: Tried to get data which was not required  " + e.getStackTrace());
        }
    }

    /**
     * Sets and broadcasts the SYNC_ERROR state.
     *
     * @param dataSyncState remote data sync state
     */
    private void handleSyncError(int dataSyncState) {
        WearableHelper.setSyncState(service, SyncState.SYNC_ERROR);
        broadcastSyncState(SyncState.SYNC_ERROR, "", "");
    }

    /**
     * Joins headers, payload and application info into one packet.
     *
     * @param headers    4 bytes of headers
     * @param payload    the actual message
     * @param appInfo    application specific info
     */
    private byte[] concatPackets(byte[] headers, byte[] payload, byte[] appInfo) {
        // Result is 4 header bytes, then payload, then appInfo. For example, a header, the 8-byte
        // "App Info" label and 20 bytes of app info make 32 bytes. headers needs at least 4 bytes,
        // and a null array throws.
        byte[] data = new byte[appInfo.length + 4 + payload.length];
        System.arraycopy(headers, 0, data, 0, 4);
        System.arraycopy(payload, 0, data, 4, payload.length);
        System.arraycopy(appInfo, 0, data, 4 + payload.length, appInfo.length);
        return data;
    }

    /**
     * Builds the init packet with connection status, sync state and app info.
     *
     * @param dataSyncStatus current sync status
     * @param action uri the packet is built for
     */
    private byte[] buildInitPacket(int dataSyncStatus, String action) {
        WearableLog.verbose(TAG, "Create init packet for the uri: " + action + " dataSyncState: " + dataSyncStatus);
        MessageBody body = new MessageBody();
        ArrayList<Integer> dataList = new ArrayList<>(4);
        dataList.add(0, Integer.valueOf(service.getConnectionStatus(service)));
        dataList.add(1, Integer.valueOf(dataSyncStatus));
        // The label is 8 bytes, so header byte 3 is 8 and the app info starts at offset 12.
        body.setPayload("App Info");
        dataList.add(2, 0);
        dataList.add(3, body.getLength());
        byte[] displayNameInfo = body.getPayload();
        byte[] payload = WearableHelper.buildAppInfo(service);

        byte[] headers = new byte[4];
        for (int k = 0; k < 4; k++) {
            headers[k] = (byte) (int) dataList.get(k);
        }

        return concatPackets(headers, displayNameInfo, payload);
    }

    /**
     * Sends the packet to the remote device.
     *
     * @param publishAddr    uri the packet is sent on
     * @param message       data to be sent
     */
    private void sendPacket(String publishAddr, byte[] message) {
        TransferManager.getInstance().sendData(ConnectionManager.getInstance()
                .getPublishAddress(), publishAddr, message,
                (CommPreferences.getWatchType(service) == 2) ? 9 : 0);

    }

    /**
     * Returns the version key sent with a bad match.
     */
    private byte[] getProtocolKey() {
        // Fixed constant that the peer reads back with bytesToInt in handleBadMatch.
        return MqttBrokerConfig.intToBytes(28022018);
    }

    /**
     * Handles the ACKs received on the phone for the init msg and the sync data.
     *
     * @param message Messages needs to be dissected and read.
     * @param uri Channel used for sending message
     */
    private void readInitDataOnPhone(byte[] message, String uri) {
        // Same layout as in readInitDataOnWearable, but here the bytes after the name are watch
        // info.
        byte[] baseinfo;

        syncResult = 0;
        try {
            //Get the status and dataSyncState from the message
            byte remoteStatus = message[0];
            byte remoteDataSyncState = message[1];
            //Get the DisplayName length
            int nameLen = message[3] & 0xFF;

            int dataSyncState = WearableHelper.getSyncState(service);

            int connectionStatus = service.getConnectionStatus(service);
            WearableLog.verbose(TAG, " readInitDataOnPhone "
                    + " dataSyncState: " + dataSyncState + "remoteDataState: "
                    + remoteDataSyncState);
            //If the remote sync state is not available, send the sync complete message
            if (remoteDataSyncState == SyncState.SYNC_NA.ordinal()) {
                sendSyncCompleteMessage();
                syncResult = service.mergeStatus(remoteStatus, connectionStatus);
                return;
            }

            if (dataSyncState == remoteDataSyncState) {
                WearableLog.verbose(TAG, "Data sync state matched with phone's data sync state send back ACK " + uri);
                if (dataSyncState == SyncState.SYNC_COMPLETE.ordinal()) {

                    // Only the init-message ACK triggers SYNC_COMPLETE; a sync ACK in this state
                    // just merges the statuses.
                    if ("com.welrerio.wearable.INIT_MSG_ACK_URI".equals(uri)) {
                        sendSyncCompleteMessage();
                    }
                    syncResult = service.mergeStatus(remoteStatus, connectionStatus);
                } else {
                    byte[] displayNameByte = new byte[nameLen];
                    System.arraycopy(message, 4, displayNameByte, 0, nameLen);
                    String agentDisplayName = WearableHelper.bytesToText(displayNameByte);
                    WearableLog.debug(TAG, "Synced agent names is: " + agentDisplayName);

                    if ("com.welrerio.wearable.INIT_MSG_ACK_URI".equals(uri)) {
                        int index = 4 + nameLen;
                        baseinfo = new byte[message.length - index];
                        System.arraycopy(message, index, baseinfo, 0, baseinfo.length);

                        WearableHelper.bytesToString(baseinfo);
                        WearableHelper.applyWatchInfo(service, baseinfo);

                        if (WearableHelper.isVersionCompatible(service)) {
                            WearableHelper.setPendingName(agentDisplayName);
                            service.requestRefresh();
                            WearableLog.debug(TAG, "Start sending data now ");
                            WearableHelper.setSyncState(service, SyncState.SYNCING);
                            broadcastSyncState(SyncState.SYNCING, "", "");
                            // Continues after the agent stored in WearableHelper, so an
                            // interrupted sync resumes where it stopped.
                            syncNextAgent();
                        } else {
                            sendBadMatch();
                        }
                    } else if ("com.welrerio.wearable.INIT_SYNC_ACK_URI".equals(uri)) {
                        WearableLog.debug(TAG, "Sync Ack has been received! this should way before we get onDataSent");
                    }
                }
            } else {
                WearableLog.debug(TAG, "Phone and wearable are in different data sync state");
                // Nothing goes back here, since the wearable has already sent its ACK and set its
                // own error state.
                handleSyncError(remoteDataSyncState);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            WearableLog.error(TAG, "FIXME: Tried to get data which was not required  " + e.getStackTrace().toString());
        }
    }

    /**
     * Get the agent names for the initial sync from the service.
     * @return agent names in sync order
     */
    private ArrayList<String> getAgentNames() {
        return service.getInitialSyncAgents();
    }

    /**
     * Returns the next agent to be synced in the sequential order of agents to be synced.
     *
     * @param context  Application context from which the setting needs to be fetched.
     * @return next available agent name.
     */
    public String getNextAgent(Context context) {

        // A null last agent starts at the first one. An agent missing from the list gives indexOf
        // -1, so the first one is returned as well. Returns null after the final agent or when
        // none are registered.
        String last_synced_agent_name = WearableHelper.getAgentName(context);
        ArrayList<String> agentNames = getAgentNames();

        if ((null == agentNames) || (0 == agentNames.size())) {
            WearableLog.debug(TAG, "No Agents registered for Sync. ");
            return null;
        } else {
            WearableLog.debug(TAG, "Agents List : " + Arrays.toString(agentNames.toArray()));
        }

        if (null == last_synced_agent_name) {
            WearableLog.debug(TAG, "No Agents Synced so far. Going to Sync First Agent");
            return agentNames.get(0);
        } else {
            WearableLog.debug(TAG, "getNextAgent: Last synced Agent: " + last_synced_agent_name);
            int index = agentNames.indexOf(last_synced_agent_name);

            if ((index + 1) >= agentNames.size()) {
                WearableLog.debug(TAG, "No Agents to Sync..");
                return null;
            }
            index++;
            return agentNames.get(index);
        }
    }

    /**
     * Checks if the agent provided in the parameter is the last agent.
     *
     * @param agent Agent name to be checked for.
     * @return Returns <code>true</code> if last agent <code>false</code> otherwise
     */
    public boolean isLastAgent(String agent) {
        // An empty list throws IndexOutOfBoundsException and a null list NullPointerException,
        // unlike getNextAgent, which returns null for both.
        String lastAgent = getAgentNames().get(getAgentNames().size() - 1);
        return lastAgent.equals(agent);
    }
}

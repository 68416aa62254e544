/*
 * Keeps retrying a wearable connection on a background handler thread until the connected protocol
 * matches the configured target mode, the target is not available, or the user has turned the
 * wearable off. Integer messages drive the work. Message 1 restarts through initResources, 3
 * re-enters startConnectionLoop after a back-off wait, 4 runs reconnectLoop to try the next
 * protocol or schedule a wait, 2 retries the target protocol and 5 stops. When not running on a
 * watch, the object also receives connection status changes, which cancel the attempt timeout and
 * then stop the session, dispatch a queued protocol or post message 4. destroyService ends the
 * thread and clears the static instance, after which queued work is dropped.
 */
package com.welrerio.warecommgr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.welrerio.warecommgr.core.ProtocolFactory;
import com.welrerio.warecommgr.connection.ConnectionListener;
import com.welrerio.warecommgr.log.WearableLog;
import com.welrerio.warecommgr.cloud.mqtt.MqttCloudClient;
import com.welrerio.warecommgr.storage.CommPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Wearable connection re-connection service.
 */

public class ActiveSession implements ConnectionListener {

    //Iterator for different connection modes;
    private Iterator<Integer> connectionIterator = null;

    //Iterator for connection retry after back off delay;
    private Iterator<Integer> backoffIterator = null;

    /**
     * Log tag, also used as the name of the background handler thread.
     */
    private static String tag = "ReConnectService";

    //application context
    private Context context;
    //looper for re-connection handling background thread.
    private Looper looper;
    //re-connection handler attached to looper, which is running on background thread
    private ReconnectHandler handler;

    /**
     * Last delay taken from the back-off list; it is passed straight to sendEmptyMessageDelayed,
     * so it is read as milliseconds, e.g. 2000 on the first wait.
     */
    private long retryDelaySeconds = 0;
    
    /**
     * Counts waits; advanceRetryCount cycles it and reports it to the state listener, while the
     * priority-protocol path in reconnectLoop only increments it.
     */
    private int retryCount = 0;

    //wearable device bluetooth address
    private String remoteAddress = null;

    //bluetooth adapter used for connections.
    private BluetoothAdapter bluetoothAdapter = null;

    //target remote bluetooth device
    private BluetoothDevice remoteDevice = null;

    //singleton active session;
    private static ActiveSession instance;

    //set while the reconnection service is running
    public static boolean connecting;

    //protocol currently being tried
    private int currentProtocol = 0;

    //pending connections queue
    private Queue<Integer> pendingQueue = new LinkedList<Integer>();

    //Active session / wearable connection states
    public static enum ConnectionState {
        /**
         * Initial value, also set when a stop happens with no back-off iterator prepared.
         */
        STATE_UN_KNOWN,
        /**
         * Set by initResources before the address and iterators are prepared.
         */
        STATE_INIT_RESOURCES,
        /**
         * Set when no device address is known, after prepareConnection has already torn the
         * session down.
         */
        STATE_INIT_FAILED,
        STATE_CONNECTING,
        /**
         * Set by connectTo when the manager is busy and the protocol was queued in pendingQueue.
         */
        STATE_CONNECTION_PENDING,
        /**
         * A delayed message 2 or 3 is pending; a connected callback in this state stops the
         * session if the user turned the wearable off.
         */
        STATE_WAITING,
        STATE_CONNECTED,
        STATE_DISCONNECTED
    }

    //Initial and cached connection state
    private ConnectionState state = ConnectionState.STATE_UN_KNOWN;

    /**
     * Shared manager used to query connection state, available protocols and the target mode, and
     * to start connections.
     */
    private ConnectionManager connectionManager = ConnectionManager.getInstance();
    private ProtocolFactory helper = new ProtocolFactory();

    /**
     * Starts the reconnection handler thread and registers as connection listener.
     * @param context  application context
     */
    public ActiveSession(Context context) {
        // Published first so getInstance sees a live session; destroyService resets it to null,
        // which is how each loop method detects a stopped session.
        ActiveSession.instance = this;
        this.context = context;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Reconnection work runs on this background-priority thread, so delayed retries are posted
        // there rather than on the caller's thread.
        HandlerThread thread = new HandlerThread(tag, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        handler = new ReconnectHandler(looper);
        // Only the non-watch side receives onConnectionStatusChanged; the watch path re-checks
        // through delayed message 3 instead.
        if (!ConnectionManager.isWatch()) {
            ConnectionManager.addListener(this);
        }
    }

    /**
     * Get instance of service from anywhere in the process.
     * @return instance of the service.
     */
    public static ActiveSession getInstance() {
        // Returns null after destroyService or before any ActiveSession is constructed.
        return instance;
    }

    //current connection state, reconnection stopping condition
    private boolean isTargetInList() {
        List<Integer> priorityArrayList = connectionManager.getAvailableProtocols(context);
        // True when the configured target mode is among the currently available protocols; each
        // retry toward the target depends on this.
        return priorityArrayList.contains(connectionManager.getConnectionMode(context));
    }
    

    /**
     * Runs the integer actions on the background looper and passes itself to the loop methods.
     */
    private final class ReconnectHandler extends Handler {

        public ReconnectHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {

            int action = msg.what;
            WearableLog.debug(tag, "handleMessage action: " + action);

            //instance is null, service must be been destroyed
            if (getInstance() == null) {
                WearableLog.debug(tag, "Reconnect service is not running");
                return;
            }

            //if wearable disconnected by user actively, do not process reconnection supervision. @android only
            if (!ConnectionManager.isWatch()
                    && CommPreferences.isUserTurnedOff(context)) {
                WearableLog.debug(tag, "Wearable disconnected by user");
                destroyService();
                return;
            }

            switch (action) {
                case 5: // stop the service
                    destroyService();
                    break;
                case 4: // next reconnect attempt
                    reconnectLoop(this);
                    break;
                case 3: // back-off delay elapsed
                    startConnectionLoop(this);
                    break;
                case 1: // start from the beginning
                    initResources(this);
                    break;
                case 2: // retry the target protocol
                    // Follows the wait scheduled in reconnectLoop; connectTo decides whether a
                    // connect is still needed.
                    int target = connectionManager.getConnectionMode(context);
                    connectTo(target);
                default:
                    break;
            }
        }
    }

    /**
     * Reconnection loop
     * @param handler
     */
    private synchronized void reconnectLoop(ReconnectHandler handler) {
        WearableLog.info(tag, "Reconnect Service Loop: " + retryCount);
        //reconnection services destroyed.
        if (getInstance() == null) {
            removeAllMessages(handler);
            return;
        }

        // Clears the attempt timeout and other queued work so only the step scheduled below
        // remains.
        removeAllMessages(handler);

        boolean isConnected = connectionManager.isConnected();
        boolean nextRetry = false;
        // Fallback delay of 120000 ms once the six back-off entries are used up.
        long nextBackOff = 2 * 60 * 1000;

        if (isConnected) {
            int targetProtocol = connectionManager.getConnectionMode(context);
            int connectedProtocol = connectionManager.getConnectedProtocol();
            // Connected on a non-target protocol: keep retrying only while the target is
            // available, otherwise fall through and stop.
            if (connectedProtocol != targetProtocol) {
                nextRetry = isTargetInList();
                if (nextRetry) {
                    if (backoffIterator != null) {
                        // Example: waits take 2000, 4000 and so on up to 64000; the seventh and
                        // later waits use 120000.
                        retryDelaySeconds = (backoffIterator.hasNext() ? backoffIterator.next()
                                : nextBackOff);
                        handler.sendEmptyMessageDelayed(2, retryDelaySeconds);
                        retryCount++;
                        state = ConnectionState.STATE_WAITING;
                        WearableLog.debug(tag, "Priority Protocol: Next Retry after : "
                                + retryDelaySeconds + " seconds");
                    } else {
                        state = ConnectionState.STATE_CONNECTED;
                        destroyService();
                    }
                    return;
                }
            }
            WearableLog.info(tag, "Wearable connected, stop service");
            state = ConnectionState.STATE_CONNECTED;
            destroyService();
            return;
        }

        // Not connected: try the next protocol from the list built in startConnectionLoop; each
        // attempt ends in message 4 via the timeout or a status callback.
        if (connectionIterator != null && connectionIterator.hasNext()) {
            currentProtocol = connectionIterator.next();
            connectDevice(remoteDevice, context, currentProtocol, handler);
        }
        else {
            // All protocols tried: wait, then message 3 rebuilds the protocol list and starts
            // over.
            if (backoffIterator != null) {
                retryDelaySeconds = (backoffIterator.hasNext() ? backoffIterator.next()
                        : nextBackOff);
                handler.sendEmptyMessageDelayed(3, retryDelaySeconds);
                advanceRetryCount();
                state = ConnectionState.STATE_WAITING;
            } else {
                // The back-off iterator is only assigned in prepareConnection, so null means there
                // is nothing to wait on.
                state = ConnectionState.STATE_UN_KNOWN;
                destroyService();
            }
        }
    }

    /**
     * Services resources released
     */
    private void destroyService() {
        WearableLog.debug(tag, "Reconnect service destroyed and state is: " + state);
        // The listener and pending queue are only used when not on a watch.
        if (!ConnectionManager.isWatch()) {
            ConnectionManager.removeListener(this);
            pendingQueue.clear();
        }

        if (handler != null) {
            removeAllMessages(handler);
        }
        // Quitting the looper ends the background thread; restartConnection then does nothing
        // because handler is null, so a new ActiveSession is needed to run again.
        if (looper != null) {
            looper.quit();
        }
        instance = null;
        looper = null;
        handler = null;

        //reconnection service stopped
        connecting = false;
    }

    private void advanceRetryCount() {
        // Wraps at the array length, so with six entries the count runs 1 to 6 and then again from
        // 1, e.g. 6 becomes 0 then 1.
        retryCount = (retryCount >= Constants.backoffMillis.length) ? 0 : retryCount;
        retryCount++;
        if (!ConnectionManager.isWatch()) {
            connectionManager.notifyStateListener(retryCount);
        }
        WearableLog.debug(tag, "Next Retry after : " + retryDelaySeconds + " seconds");
    }

    /**
     * Prepare initial connection for service start.
     */
    private void initResources(ReconnectHandler handler) {
        state = ConnectionState.STATE_INIT_RESOURCES;
        // Attempts are reported from 1 again; prepareConnection also creates a fresh back-off
        // iterator so delays restart at 2000.
        retryCount = 0;
        if (prepareConnection(handler)) {
            startConnectionLoop(handler);
        } else {
            state = ConnectionState.STATE_INIT_FAILED;
        }
    }

    public ConnectionState getState() {
        return state;
    }

    /**
     * Prepare connection bt address and iterators
     * @return false if no device address is known
     */
    private boolean prepareConnection(ReconnectHandler handler) {

        removeAllMessages(handler);

        String address = CommPreferences.getDeviceAddress(context);
        // A stored address replaces the cached one; a missing one keeps the last known address.
        if (address != null) {
            remoteAddress = address;
        }

        if (remoteAddress == null) {
            destroyService();
            return false;
        }

        List<Integer> backofftimes = new ArrayList<Integer>();
        backofftimes.addAll(Arrays.asList(Constants.backoffMillis));
        // Copied into a new list so each start walks the delays from the first entry.
        backoffIterator = backofftimes.iterator();

        if (ConnectionManager.isWatch()) {
            // On a watch the cloud client is connected here instead of resolving a Bluetooth
            // device.
            MqttCloudClient.getInstance().connect(this.context, null);
        }
        else {
            // Without an adapter remoteDevice and connecting are left unchanged, yet the method
            // still returns true.
            if (bluetoothAdapter != null) {
                remoteDevice = bluetoothAdapter.getRemoteDevice(remoteAddress);
                connecting = true;
            }
        }

        return true;
    }

    /**
     * Send action to handler
     * @param action
     */
    public void sendWhat(int action) {
        // Posts the action to the background thread at once; values follow the switch in
        // handleMessage.
        Message msg = handler.obtainMessage();
        msg.what = action;
        handler.sendMessage(msg);
    }

    @Override
    public void onConnectionStatusChanged(int status, int i1, int i2) {
        if (handler != null) {
            // Any status change ends the current attempt, so its timeout message 4 from
            // connectDevice is cancelled first.
            handler.removeMessages(4);
        }
        // Status 1 is handled as connected; every other value as not connected.
        if (status == 1) {
            boolean userTurnedOff = CommPreferences.isUserTurnedOff(context);
            if (state == ConnectionState.STATE_WAITING && userTurnedOff) {
                destroyService();
                return;
            }
            state = ConnectionState.STATE_CONNECTED;
            int targetProtocol = connectionManager.getConnectionMode(context);
            // Connected on a non-target protocol while the target is available: drop queued
            // protocols and let reconnectLoop schedule a target retry.
            if (connectionManager.getConnectedProtocol() != targetProtocol && isTargetInList()) {
                pendingQueue.clear();
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = 4;
                    handler.sendMessage(msg);
                }
            }
            else {
                destroyService();
            }
        } else {
            // A protocol queued while the manager was busy is tried first; otherwise reconnectLoop
            // moves on.
            if (pendingQueue.size() > 0) {
                connectTo(pendingQueue.poll());
            }
            else {
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = 4;
                    handler.sendMessage(msg);
                }
            }
            state = ConnectionState.STATE_DISCONNECTED;
        }
    }

    /**
     * Initial connection loop
     * @param handler
     */
    private void startConnectionLoop(ReconnectHandler handler) {

        int mode;

        if (getInstance() == null) {
            removeAllMessages(handler);
            return;
        }

        // The result is used only on the watch path, where true triggers a connect with protocol
        // type 4 and no address.
        boolean disconnect = connectionManager.disableTransports(context, ConnectionManager.isAndroid());

        if (ConnectionManager.isWatch()) {

            removeAllMessages(handler);

            if (connectionManager.isConnected()) {
                WearableLog.warn(tag, "Wearable already connected");
                state = ConnectionState.STATE_CONNECTED;
                destroyService();
            } else {

                if (disconnect) {
                    ConnectionOptions connectionOptions = new ConnectionOptions();
                    connectionOptions.setProtocolType(4);
                    connectionManager.connect(context, null, connectionOptions, null);
                }

                if (backoffIterator != null) {
                    // Message 3 brings control back here, so the watch keeps re-checking at
                    // growing intervals until connected or stopped.
                    retryDelaySeconds = backoffIterator.hasNext() ? backoffIterator.next() : 120000L;
                    handler.sendEmptyMessageDelayed(3, retryDelaySeconds);
                    state = ConnectionState.STATE_WAITING;
                    WearableLog.debug(tag, "NextRetry after : " + retryDelaySeconds + " seconds");
                } else {
                    state = ConnectionState.STATE_UN_KNOWN;
                    destroyService();
                }
            }
        } else {
            final List<Integer> protocols = connectionManager.getAvailableProtocols(context);
            // A new iterator over the current available protocols, later consumed by
            // reconnectLoop.
            connectionIterator = protocols.iterator();
            mode = connectionManager.getConnectionMode(context);
            // Otherwise reconnectLoop takes the first protocol from the same iterator, so both
            // branches consume it in list order.
            if (protocols.contains(mode)) {
                // target protocol is available, start with the first protocol in the list
                connectTo(connectionIterator.next());
            }
            else {
                reconnectLoop(handler);
            }
        }
    }

    /**
     * Called from handleMessage for message 2 and from onConnectionStatusChanged for queued
     * protocols.
     */
    public void connectTo(int protocol) {

        if (getInstance() == null) {
            removeAllMessages(handler);
            return;
        }

        int targetProtocol = connectionManager.getConnectionMode(context);

        if (connectionManager.isConnected()) {
            // Already on the target, or the target is unavailable so no better connection can be
            // reached: stop.
            if (connectionManager.getConnectedProtocol() == targetProtocol || !isTargetInList()) {
                state = ConnectionState.STATE_CONNECTED;
                destroyService();
                return;
            }
        }

        removeAllMessages(handler);

        // While the manager is mid-connection the protocol is queued and dispatched by the next
        // non-connected status callback.
        if (!connectionManager.isConnecting()) {
            connectDevice(this.remoteDevice, context, protocol, handler);
        }
        else {
            state = ConnectionState.STATE_CONNECTION_PENDING;
            this.addPending(protocol);
            WearableLog.info(tag, "connection in progress...");
        }
    }

    private void removeAllMessages(ReconnectHandler handler) {
        // Null-safe; the final call removes every message and callback on this handler.
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.removeMessages(3);
            handler.removeMessages(4);
            handler.removeMessages(5);
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void addPending(int protocol) {
        // Protocol 0 and duplicates are ignored, so each protocol waits at most once, in FIFO
        // order.
        if (protocol != 0 && !pendingQueue.contains(protocol)) {
            pendingQueue.add(protocol);
            WearableLog.debug(tag, "pendingQueue length : " + pendingQueue.size());
        }
    }

    /**
     * Connect to the device with the given protocol.
     * @param device
     * @param context
     * @param handler
     */
    private void connectDevice(BluetoothDevice device,
                               Context context,
                               int protocolType,
                               ReconnectHandler handler) {
        state = ConnectionState.STATE_CONNECTING;
        ConnectionOptions connectionOptions = new ConnectionOptions();
        connectionOptions.setProtocolType(protocolType);
        // Connects by the stored remoteAddress with the requested protocol type.
        boolean isSuccess = connectionManager.connect(this.context, remoteAddress, connectionOptions, null);
        if (isSuccess) {
            // On success message 4 acts as a 60 s timeout, removed by onConnectionStatusChanged
            // when the manager reports back.
            handler.sendEmptyMessageDelayed(4, 60000L);
        }
        else {
            Message message = handler.obtainMessage();
            message.what = 4;
            // A refused connect moves to the next step after 1.5 s.
            handler.sendMessageDelayed(message, 1500);
        }
    }

    public void restartConnection() {

        removeAllMessages(handler);

        if (handler != null) {
            WearableLog.debug(tag, "Attempt reconnect from begining...");
            Message msg = handler.obtainMessage();
            // Action 1 runs initResources, resetting the retry count and back-off delays.
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }
}

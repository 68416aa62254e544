/*
 * Runs a long-lived Android service that takes transfer results, incoming data and connection
 * changes from TransferManager and ConnectionManager, and turns each one into a Message for one of
 * two handlers on a single background looper. CommHandler gets card, file and client traffic, and
 * InitSyncHandler gets the initial sync exchange. Agents are created through AgentManager once
 * user setup counts as complete, from onCreate, onBind or an init intent, and destroyAllAgents
 * shuts them down. Pending intents from posted cards are stored by hash so that later remote
 * replies can fire them. Connection type and status live in static fields and are persisted
 * through CommPreferences.
 */
package com.welrerio.warecommgr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.ArrayMap;

import app.card.Card;
import app.card.CardIdentifier;
import app.card.RemoteCard;
import com.welrerio.warecommgr.aidl.CommunicationService2;
import com.welrerio.warecommgr.core.CommHandler;
import com.welrerio.warecommgr.core.DisconnectReceiver;
import com.welrerio.warecommgr.agent.AgentHandler;
import com.welrerio.warecommgr.agent.AgentManager;
import com.welrerio.warecommgr.connection.ConnectionListener;
import com.welrerio.warecommgr.initsync.InitSyncHandler;
import com.welrerio.warecommgr.initsync.WearableHelper;
import com.welrerio.warecommgr.log.WearableLog;
import com.welrerio.warecommgr.storage.CommPreferences;
import com.welrerio.warecommgr.transfer.DataListener;
import com.welrerio.warecommgr.transfer.StatusListener;
import com.welrerio.warecommgr.transfer.TransferManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;

/**
 * Each listener callback only builds a Message and posts it, so the real work runs on the handler
 * thread created in onCreate.
 */
public class CommunicationService extends Service implements StatusListener, DataListener, ConnectionListener {

    private static final String TAG = "CommunicationService";

    /**
     * Static fields outlive a single service instance, so resetState sets sConnectionState back to
     * 0 on destroy.
     */
    static int sConnectionState;
    /**
     * Set to 1 on disconnect and persisted; isConnectionChanged compares it against the value
     * stored by CommPreferences.
     */
    public static int sConnectionType;
    private final CommunicationService2 mBinder = new CommBinder(this);
    private AgentManager mAgentManager = null;
    CommHandler mMessageHandler = null;
    private InitSyncHandler mInitHandler = null;
    private DisconnectReceiver mConnectivityReceiver = null;

    /**
     * Both maps are keyed by PendingIntent.hashCode(), filled by populateRemotePendingIntentMap
     * and read by sendRemoteReply; an entry is removed only when sending it throws
     * CanceledException.
     */
    private Map<Integer, PendingIntent> mPendingIntents = new ArrayMap<>();
    private Map<Integer, Card.CardAction> mPendingActions = new ArrayMap<>();

    /**
     * These what codes are posted to mMessageHandler from the listener callbacks and the public
     * request methods.
     */
    static final int MSG_FROM_LISTENER_ON_CONNECTED = 1;
    static final int MSG_FROM_LISTENER_ON_DISCONNECTED = 2;
    static final int MSG_FROM_LISTENER_ON_REMOTE_CARD_DISMISSED = 4;
    static final int MSG_FROM_LISTENER_ON_LOCAL_CARD_CANCELLED = 5;
    static final int MSG_FROM_LISTENER_ON_LOCAL_CARD_CANCELLED_WITH_URI = 7;
    static final int MSG_FROM_LISTENER_ON_LOCAL_CARD_CANCELLED_ALL = 9;
    static final int MSG_FROM_LISTENER_ON_DATA_SENT = 10;
    static final int MSG_FROM_LISTENER_ON_LOCAL_CARD_POSTED = 13;
    static final int MSG_FROM_LISTENER_ON_REMOTE_CARD_ACTION = 14;
    static final int MSG_FROM_LISTENER_ON_CARD_ACTION = 15;
    static final int MSG_FROM_LISTENER_ON_UUDI_MESSAGE_ACTION = 16;
    static final int MSG_FROM_LISTENER_ON_FILE_DATA_RECEIVED = 17;
    static final int MSG_FROM_API_REQUEST_ACTION = 18;
    static final int MSG_FROM_API_REQUEST_REFRESH = 19;

    // Messages for the init sync handler
    static final int MSG_FROM_LISTENER_ON_DATA_RECEIVED = 1;
    /**
     * These values repeat some of those above (1, 2, 4), but they are only ever sent to
     * mInitHandler; a Handler dispatches and removes only messages that target itself, so the
     * overlap causes no clash on the shared looper.
     */
    static final int MSG_FROM_LISTENER_ON_UUDI_MESSAGE_ACK = 2;
    static final int MSG_FROM_INIT_SYNC_HANDLER_SEND_CONN_TYPE_MSG = 4;
    static final int MSG_FROM_INIT_SYNC_HANDLER_CONNECTION_STATE_FETCHED = 7;

    /**
     * Result codes returned by getConnectionStatus and combined by mergeStatus.
     */
    static final int CONNECTION_STATUS_NOT_SYNCED = 0;
    static final int CONNECTION_STATUS_CONNECTED = 1;
    static final int CONNECTION_STATUS_APP_CHANGED_BLUETOOTH = 2;
    static final int CONNECTION_STATUS_APP_CHANGED_WIFI = 3;
    static final int CONNECTION_STATUS_CHANGED = 4;

    Context mAppContext;

    /**
     * Set in onCreate from ConnectionManager.isWatch(); it selects the iOS-mode URI routing, the
     * user-setup check and the rules for sending the init message.
     */
    static boolean sIsIosMode;

    @Override
    public void onCreate() {
        super.onCreate();
        WearableLog.debug(TAG, "onCreate enter!");
        // Read first, because createAgentsIfRequired and the data routing depend on it.
        sIsIosMode = ConnectionManager.isWatch();
        // On Android O and later a notification channel must exist before a notification can be
        // shown on it, so the channel is created first and the service then goes to the foreground
        // with that notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "CommManager";
            String channelName = "Receive paired devices location in background.";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this, chan.getId());
            notificationBuilder.setOngoing(false);
            // -2 is the minimum notification priority, which matches the low channel importance.
            notificationBuilder.setPriority(-2);
            notificationBuilder.setContentTitle((CharSequence) "Syncing paired devices");
            notificationBuilder.setCategory("service");
            Notification notification = notificationBuilder.build();
            // The service's hash code is used as the notification id.
            startForeground(this.hashCode(), notification);
        }
        mAppContext = this;
        // Listeners are registered before the handlers below exist, so a callback that arrives now
        // would find mMessageHandler null; onConnectionStatusChanged checks for that case.
        TransferManager.addStatusListener(this);
        TransferManager.addDataListener(this);
        ConnectionManager.addListener(this);

        // One background thread backs both handlers, so card traffic and init sync messages are
        // processed one at a time, in the order they were posted.
        HandlerThread messageHandlerThread = new HandlerThread("CommHandler", Process.THREAD_PRIORITY_BACKGROUND);
        messageHandlerThread.start();
        Looper looper = messageHandlerThread.getLooper();
        mMessageHandler = new CommHandler(looper, this);
        // init sync handler shares the same looper
        mInitHandler = new InitSyncHandler(looper, mAppContext);

        // When the stored default returns 2, no receivers are registered; mConnectivityReceiver
        // then stays null and unregisterReceivers does nothing.
        if (CommPreferences.getDefaultConnPro(mAppContext) != 2) {
            registerReceivers();
        }
        // Returns early without creating agents if setup is incomplete; onBind and the init intent
        // try again later.
        createAgentsIfRequired();
    }

    @Override
    public void onDestroy() {
        // Receivers and transfer listeners are removed before the agents shut down, and resetState
        // quits the looper last.
        unregisterReceivers();
        TransferManager.removeDataListener(this);
        TransferManager.removeStatusListener(this);
        destroyAllAgents();
        resetState();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WearableLog.debug(TAG, "onStartCommand Enter. ");
        if (intent != null) {
            WearableLog.debug(TAG, "onStartCommand Action: " + intent.getAction());
            // Actions are matched by exact string; an unknown action falls through all branches
            // and nothing happens.
            if ("intent_action_comm_service_init".equals(intent.getAction())) {
                WearableLog.debug(TAG, "onStartCommand INIT Enter. ");
                createAgentsIfRequired();
            } else if ("intent_action_comm_service_destroy_all_agents".equals(intent.getAction())) {
                WearableLog.debug(TAG, "onStartCommand DESTROY_ALL_AGENTS Enter.");
                destroyAllAgents();
            } else if ("com.welrerio.wearable.ACTION_REMOTE_CUECARD_DISMISSED".equals(intent.getAction())) {
                // The whole extras bundle is passed on as message.obj for CommHandler to read.
                Message message = Message.obtain(mMessageHandler, MSG_FROM_LISTENER_ON_REMOTE_CARD_DISMISSED);
                message.obj = intent.getExtras();
                message.sendToTarget();
            } else if ("com.welrerio.wearable.ACTION_REMOTE_CUECARD_ACTION".equals(intent.getAction())) {
                // Quick-reply text lives in the RemoteInput results, not in the plain extras;
                // copying it under the same key lets CommHandler find it in getExtras().
                Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
                if (remoteInput != null) {
                    intent.putExtra("remote_quick_reply_key", remoteInput.getCharSequence("remote_quick_reply_key"));
                }
                Message message = Message.obtain(mMessageHandler, MSG_FROM_LISTENER_ON_REMOTE_CARD_ACTION);
                message.obj = intent.getExtras();
                message.sendToTarget();
            } else if ("borqsware.action.RECONNECT".equals(intent.getAction())) {
                // -1 is passed on when the intent has no actionType extra.
                int type = intent.getIntExtra("actionType", -1);
                // Reuses the existing ActiveSession and constructs one only when getInstance
                // returns null.
                ActiveSession activeSession = ActiveSession.getInstance();
                if (activeSession == null) {
                    activeSession = new ActiveSession(getApplicationContext());
                }
                activeSession.sendWhat(type);
            }
        } else WearableLog.debug(TAG, "onStartCommand intent NULL");
        // START_STICKY lets the system recreate the service after it is killed; the restart can
        // deliver a null intent, which the else branch above only logs.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding also tries to create agents, so a bound client gets agents once setup is
        // complete even without the init intent.
        createAgentsIfRequired();
        return (IBinder) mBinder;
    }

    @Override
    public void onDataReceived(String uri, byte[] data) {
        WearableLog.debug(TAG, "onDataReceived. uri: " + uri);
        ConnectionManager.getInstance();

        // Init URIs are checked before the null test, so the init handler receives the uri and
        // data exactly as delivered.
        if (WearableHelper.isInitMessageUri(uri)) {
            WearableLog.debug(TAG, "data received on init uri: " + uri);
            Message msg = Message.obtain(mInitHandler, MSG_FROM_LISTENER_ON_DATA_RECEIVED);
            Bundle bundle = new Bundle();
            bundle.putString("init_uri", uri);
            bundle.putByteArray("init_data", data);
            msg.obj = bundle;
            msg.sendToTarget();
            return;
        }
        if (uri == null || data == null) {
            WearableLog.error(TAG, "onDataReceived. uri or data is null");
            return;
        }

        // Prefixes are checked in a fixed order. The dismiss and file-transfer prefixes apply in
        // both modes, the new-card and dismiss-with-uri/all prefixes apply only in iOS mode, and
        // CARD_ACTION applies only outside iOS mode.
        if (uri.startsWith("/welrerio::/CardQHandler:CARD_DISMISSED:")) {
            // The payload is parsed here, before posting, so the handler receives a RemoteCard
            // rather than raw bytes.
            RemoteCard remoteCard = RemoteCard.fromBytes(data, RemoteCard.CREATOR);
            Message message = Message.obtain(mMessageHandler, MSG_FROM_LISTENER_ON_LOCAL_CARD_CANCELLED);
            message.obj = remoteCard;
            message.sendToTarget();
            return;
        }
        if (uri.startsWith("/welrerio::/CardQHandler:FILE_TRANSFER:")) {
            // Removes the prefix to leave the transfer id, e.g.
            // "/welrerio::/CardQHandler:FILE_TRANSFER:42" gives "42".
            String id = uri.replace("/welrerio::/CardQHandler:FILE_TRANSFER:", "");
            // The handler receives the transfer id and this chunk of bytes together in one Bundle.
            Bundle bundle = new Bundle();
            bundle.putString("key_file_transfer_uri", id);
            bundle.putByteArray("key_part_file_data", data);
            Message message = Message.obtain(mMessageHandler, MSG_FROM_LISTENER_ON_FILE_DATA_RECEIVED);
            message.obj = bundle;
            message.sendToTarget();
            return;
        }
        if (sIsIosMode) {
            if (uri.startsWith("/welrerio::/CardQHandler:NEW_CARD:")) {
                Message message = Message.obtain(mMessageHandler, MSG_FROM_LISTENER_ON_LOCAL_CARD_POSTED);
                RemoteCard remoteCard = RemoteCard.fromBytes(data, RemoteCard.CREATOR);
                message.obj = remoteCard;
                message.sendToTarget();
                return;
            } else if (uri.startsWith("/welrerio::/CardQHandler:CARD_DISMISS_CARDS_WITH_URI:")) {
                Message message = Message.obtain(mMessageHandler, MSG_FROM_LISTENER_ON_LOCAL_CARD_CANCELLED_WITH_URI);
                RemoteCard remoteCard = RemoteCard.fromBytes(data, RemoteCard.CREATOR);
                message.obj = remoteCard;
                message.sendToTarget();
                return;
            } else if (uri.startsWith("/welrerio::/CardQHandler:CARD_DISMISS_ALL:")) {
                Message message = Message.obtain(mMessageHandler, MSG_FROM_LISTENER_ON_LOCAL_CARD_CANCELLED_ALL);
                RemoteCard remoteCard = RemoteCard.fromBytes(data, RemoteCard.CREATOR);
                message.obj = remoteCard;
                message.sendToTarget();
                return;
            }
        } else if (uri.startsWith("/welrerio::/CardQHandler:CARD_ACTION:")) {
            // Only cards of TYPE_ACTION are forwarded; any other type is logged and dropped.
            RemoteCard action = RemoteCard.fromBytes(data, RemoteCard.CREATOR);
            if (action.getType() != CardIdentifier.TYPE_ACTION) {
                WearableLog.error(TAG, "RemoteCard type is not matching...");
                return;
            }
            Message message = Message.obtain(mMessageHandler, MSG_FROM_LISTENER_ON_CARD_ACTION);
            message.obj = action;
            message.sendToTarget();
            return;
        }
        //For message based clients
        RemoteCard remoteCard = new RemoteCard(uri, -1, data);
        Message message = Message.obtain(mMessageHandler, MSG_FROM_LISTENER_ON_UUDI_MESSAGE_ACTION);
        message.obj = remoteCard;
        message.sendToTarget();
    }

    /**
     * Returns null while agents do not exist, for example before user setup completes in iOS mode
     * or after destroyAllAgents.
     */
    public AgentHandler getAgentHandler(String agentName) {
        if (mAgentManager == null || agentName == null) {
            WearableLog.debug(TAG, "AgentManager or Name is NULL. Can't get AgentHandler.");
            return null;
        }
        return mAgentManager.getAgent(agentName);
    }

    /**
     * Gives the List of Agent Names in Order, which are participating in Initial Sync.
     *
     * @return AgentNames in Order.
     */
    public ArrayList<String> getInitialSyncAgents() {
        // Null here likewise means no AgentManager exists yet or any more.
        if (mAgentManager == null) {
            WearableLog.debug(TAG, "AgentManager is NULL. Can't get List of InitialSync Agents");
            return null;
        }
        return mAgentManager.getInitialSyncAgentNames();
    }

    /**
     * Relies on mMessageHandler, which exists only between onCreate and resetState.
     */
    public void requestRefresh() {
        Message msg = new Message();
        msg.what = MSG_FROM_API_REQUEST_REFRESH;
        mMessageHandler.sendMessage(msg);
    }

    /**
     * mBinder is assigned when the object is built, so the answer comes from isReady(); a
     * RemoteException is printed and reported as not ready.
     */
    public boolean isServiceReady() {
        try {
            if (mBinder != null)
                return mBinder.isReady();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onConnectionStatusChanged(int status, int old_status, int new_status) {
        // Guards callbacks that arrive before onCreate has built the handler or after resetState
        // has cleared it.
        if (mMessageHandler == null) {
            WearableLog.debug(TAG, "Ignore! onWearableConnectionStatusChanged: Handler is null.");
            return;
        }

        // Pending connect and disconnect messages are dropped first, so only the latest transition
        // stays queued; for example, a disconnect followed quickly by a connect leaves just the
        // connect message.
        mMessageHandler.removeMessages(MSG_FROM_LISTENER_ON_CONNECTED);
        mMessageHandler.removeMessages(MSG_FROM_LISTENER_ON_DISCONNECTED);
        // A status of 1 means connected and 2 means disconnected; any other value only clears the
        // queue. The old and new status travel in arg1 and arg2.
        if (status == 1) {
            WearableLog.debug(TAG, "Wearable connection status changed to Connected");
            Message message = Message.obtain(mMessageHandler, MSG_FROM_LISTENER_ON_CONNECTED);
            message.arg1 = old_status;
            message.arg2 = new_status;
            message.sendToTarget();
        } else if (status == 2) {
            WearableLog.debug(TAG, "Wearable connection status changed to Disconnected");
            Message message = Message.obtain(mMessageHandler, MSG_FROM_LISTENER_ON_DISCONNECTED);
            message.arg1 = old_status;
            message.arg2 = new_status;
            message.sendToTarget();
        }

        // An init exchange starts only when the status is connected and new_status is 1 or 2.
        // Outside iOS mode it always starts; in iOS mode it starts only when the peer is not
        // Android, and with an Android peer this side waits for the peer's init message instead.
        if (status == 1 && (new_status == 2 || new_status == 1)) {
            if (sIsIosMode) {
                if (!ConnectionManager.isAndroid()) {
                    WearableLog.debug(TAG, "Wearable is connected to IOS device and send init message");
                    sendInitMessage();
                } else {
                    WearableLog.debug(TAG, "Wearable is connected and should wait for init message");
                }
            } else {
                WearableLog.debug(TAG, "Phone is connected and start sending init message");
                sendInitMessage();
            }
        } else if (status == 2) {
            // On disconnect the type falls back to 1 and is persisted, so later calls to
            // getConnectionStatus compare against 1.
            sConnectionType = 1;
            saveConnectionType(mAppContext, sConnectionType);
        }
    }

    @Override
    public void onTransferResult(int status, int errCode, String uri, String userdata) {
        WearableLog.debug(TAG, "onDataSent. uri: " + uri);
        // Acks for init URIs go to mInitHandler with the uri and userdata; this check runs before
        // the null test.
        if (WearableHelper.isInitMessageUri(uri)) {
            WearableLog.debug(TAG, "data is sent on init uri " + uri);

            Message msg = Message.obtain(mInitHandler, MSG_FROM_LISTENER_ON_UUDI_MESSAGE_ACK);
            Bundle bundle = new Bundle();
            bundle.putString("init_uri", uri);
            bundle.putString("userdata", userdata);
            msg.obj = bundle;
            msg.sendToTarget();
            return;
        }
        if (uri == null) {
            WearableLog.error(TAG, "onDataSent. uri is null");
            return;
        }

        // status and errCode travel in arg1 and arg2, the uri in obj, and userdata in the data
        // Bundle.
        Message message = Message.obtain(mMessageHandler, MSG_FROM_LISTENER_ON_DATA_SENT);
        Bundle bundle = new Bundle();
        bundle.putString("userdata", userdata);
        message.arg1 = status;
        message.arg2 = errCode;
        message.setData(bundle);
        message.obj = uri;
        message.sendToTarget();

    }

    /**
     * Records the card's content intent, delete intent and each action intent so that
     * sendRemoteReply can fire them later by hash; an action is stored only when it has an
     * actionIntent. A card without an extender adds nothing, and an intent with an already present
     * hash overwrites its entry.
     */
    public void populateRemotePendingIntentMap(Card cardItem) {
        if (cardItem == null) {
            WearableLog.error(TAG, "populateRemotePendingIntentMap: CardItem is NULL");
            return;
        }
        // Find Pending Intents for requested item
        Card.CardExtender extender = cardItem.extender;
        if (extender != null) {
            PendingIntent pendingIntent = extender.contentIntent;
            if (pendingIntent != null) {
                mPendingIntents.put(pendingIntent.hashCode(), extender.contentIntent);
            }
            pendingIntent = extender.deleteIntent;
            if (pendingIntent != null) {
                mPendingIntents.put(pendingIntent.hashCode(), extender.deleteIntent);
            }
            Card.CardAction[] actions = extender.actions;
            if (actions != null) {
                int count = actions.length;
                for (int i = 0; i < count; i++) {
                    pendingIntent = actions[i].actionIntent;
                    if (pendingIntent != null) {
                        mPendingIntents.put(pendingIntent.hashCode(), pendingIntent);
                        mPendingActions.put(pendingIntent.hashCode(), actions[i]);
                    }
                }
            }
        }
    }

    /**
     * The requested type travels in arg1 to CommHandler.
     */
    public void requestWearableAction(int type) {
        Message message = new Message();
        message.arg1 = type;
        message.what = MSG_FROM_API_REQUEST_ACTION;
        mMessageHandler.sendMessage(message);
    }

    /**
     * key must be a PendingIntent hashCode recorded by populateRemotePendingIntentMap; an unknown
     * key does nothing.
     */
    public void sendRemoteReply(int key, String data) {
        PendingIntent pendingIntent = mPendingIntents.get(key);
        Card.CardAction action = mPendingActions.get(key);
        if (pendingIntent != null) {
            try {
                // Without reply text the intent is fired as it is. With text, it is fired only
                // when the stored action carries both remoteInputs and remoteInput; otherwise
                // nothing is sent.
                if (data == null) {
                    pendingIntent.send();
                } else if (action != null && action.remoteInputs != null && action.remoteInput != null) {
                    Bundle bundle = new Bundle();
                    // The text is stored under the RemoteInput's result key and attached to a
                    // fill-in intent, which the PendingIntent merges in when sent; for example,
                    // data "ok" reaches the receiver as the result for that key.
                    bundle.putString(action.remoteInput.getResultKey(), data);
                    Intent resultIntent = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    RemoteInput.addResultsToIntent(action.remoteInputs, resultIntent, bundle);
                    pendingIntent.send(mAppContext, 0, resultIntent);
                }
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
                mPendingIntents.remove(key);
                mPendingActions.remove(key);
            }
        }
    }

    /**
     * Create the AgentManager if it does not exist yet.
     */
    private void createAgentsIfRequired() {
        WearableLog.debug(TAG, "Create Agents If Required Enter !.");

        // Setup is only checked in iOS mode; if it is incomplete, no AgentManager is made and a
        // later call tries again.
        if (!isUserSetupComplete()) {
            WearableLog.debug(TAG, "User Setup is not completed. Wait for Setup Complete..");
            return;
        }

        // At most one manager exists at a time; destroyAllAgents clears the field so a later call
        // can build a new one.
        if (mAgentManager == null) {
            // Create Agents
            WearableLog.debug(TAG, "Initializing AgentManager.");
            // mBinder is created during field initialization, so it already exists when it is
            // handed to the agents.
            mAgentManager = new AgentManager(this, mBinder, sIsIosMode);
            WearableLog.debug(TAG, "AgentManager Initialized successfully.");
        } else {
            WearableLog.debug(TAG, "AgentManager is Already initialized. No need to create Agents.");
        }
    }

    /**
     * Destroy all Agents and stop the service.
     */
    private void destroyAllAgents() {
        WearableLog.debug(TAG, "Destroying All Agents.");

        if (mAgentManager != null) {
            // The field is nulled after shutdown so that createAgentsIfRequired can build a fresh
            // manager.
            mAgentManager.shutdown();
            mAgentManager = null;
            WearableLog.debug(TAG, "All Agents destroyed..");
        }
        // stopSelf is requested even when no manager existed.
        stopSelf();
    }

    private void resetState() {
        // quitSafely lets messages that are already due be handled and then stops the thread; the
        // handler fields are nulled, so later listener callbacks see null.
        mMessageHandler.getLooper().quitSafely();
        mMessageHandler = null;
        mInitHandler = null;
        sConnectionState = 0;
    }

    private boolean isUserSetupComplete() {

        // User setup is only checked in iOS mode.
        String userSetupComplete = "";
        int status = 0;
        // Outside iOS mode, setup always counts as complete.
        if (!sIsIosMode) {
            return true;
        } else {
            try {
                Class<?> settingsSecure = android.provider.Settings.Secure.class;
                Class<?>[] interfaces = settingsSecure.getInterfaces();

                // Look up the hidden USER_SETUP_COMPLETE key by reflection.
                Field[] fields = settingsSecure.getDeclaredFields();
                for (Field field : fields) {
                    if (field.getName().equals("USER_SETUP_COMPLETE")) {
                        int fieldModifier = field.getModifiers();
                        if (Modifier.isStatic(fieldModifier)) {
                            userSetupComplete = field.get(interfaces).toString();
                            break;
                        }
                    }
                }

            } catch (IllegalArgumentException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // A stored value of 0, or no stored value (default 0), means setup is not complete.
        status = Settings.Secure.getInt(getContentResolver(), userSetupComplete, 0);
        if (status == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Register Receivers for Connection Status Change
     */
    private void registerReceivers() {
        // Guarded by the field, so repeated calls register only once.
        if (mConnectivityReceiver == null) {
            // register connectivity changed receiver
            mConnectivityReceiver = new DisconnectReceiver();
            IntentFilter ifilter = new IntentFilter();
            ifilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            ifilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            ifilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            ifilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mConnectivityReceiver, ifilter);
            // The same receiver also listens for CLOUD_DISCONNECTED through LocalBroadcastManager;
            // unregisterReceivers removes it from both.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(mConnectivityReceiver, new IntentFilter("welrerio.mqtt.action.CLOUD_DISCONNECTED"));
        }
    }

    private void sendInitMessage() {
        Message message = new Message();
        // With an Android peer, InitSyncHandler is asked to send the connection-type message;
        // otherwise it is told that the connection state was fetched.
        if (ConnectionManager.isAndroid()) {
            message.what = MSG_FROM_INIT_SYNC_HANDLER_SEND_CONN_TYPE_MSG;
        } else {
            message.what = MSG_FROM_INIT_SYNC_HANDLER_CONNECTION_STATE_FETCHED;
        }
        mInitHandler.sendMessage(message);
    }

    /**
     * Unregister registered Receivers
     */
    private void unregisterReceivers() {
        if (mConnectivityReceiver != null) {
            unregisterReceiver(mConnectivityReceiver);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectivityReceiver);
            // Nulled so that a second call does nothing.
            mConnectivityReceiver = null;
        }
    }

    private boolean isConnectionChanged(Context context) {
        // True when the persisted state differs from the in-memory type, for example a stored 2
        // with sConnectionType 1.
        return CommPreferences.getConnState(context) != sConnectionType;
    }

    private void saveConnectionType(Context context, int type) {
        CommPreferences.setConnState(context, type);
    }

    /**
     * Not synced takes precedence over a changed connection; only when sync is complete and the
     * type matches does this return connected.
     */
    public int getConnectionStatus(Context context) {
        if (!WearableHelper.isSyncComplete(context)) {
            return CONNECTION_STATUS_NOT_SYNCED;
        }
        if (isConnectionChanged(context)) {
            return CONNECTION_STATUS_CHANGED;
        }
        return CONNECTION_STATUS_CONNECTED;
    }

    /**
     * Combines two statuses. NOT_SYNCED in s1 wins; two CONNECTED or two CHANGED keep that value;
     * (4,1) gives APP_CHANGED_WIFI (3) and (1,4) gives APP_CHANGED_BLUETOOTH (2); any other pair,
     * such as (1,0), gives NOT_SYNCED.
     */
    public int mergeStatus(int s1, int s2) {
        if (s1 == CONNECTION_STATUS_NOT_SYNCED) {
            return CONNECTION_STATUS_NOT_SYNCED;
        }
        if (s1 == CONNECTION_STATUS_CONNECTED && s2 == CONNECTION_STATUS_CONNECTED) {
            return CONNECTION_STATUS_CONNECTED;
        }
        if (s1 == CONNECTION_STATUS_CHANGED && s2 == CONNECTION_STATUS_CHANGED) {
            return CONNECTION_STATUS_CHANGED;
        }
        if (s1 == CONNECTION_STATUS_CHANGED && s2 == CONNECTION_STATUS_CONNECTED) {
            return CONNECTION_STATUS_APP_CHANGED_WIFI;
        }
        if (s1 == CONNECTION_STATUS_CONNECTED && s2 == CONNECTION_STATUS_CHANGED) {
            return CONNECTION_STATUS_APP_CHANGED_BLUETOOTH;
        }
        return CONNECTION_STATUS_NOT_SYNCED;
    }

}

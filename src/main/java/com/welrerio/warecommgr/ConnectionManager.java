/*
 * Singleton that starts and tracks a link to one peer over numbered transports: 1 BLE, 2
 * Bluetooth, 3 Wi-Fi and 4 cloud, going by the state fields and log texts. connect runs the checks
 * in connectInternal, gets a transport object from ProtocolFactory, calls its connect and sets the
 * connecting flag. The transport later reports back through updateConnectionState or
 * handleConnectionEvent. Those methods clear the flag, drop stray disconnects, record the
 * per-transport state and notify the registered ConnectionListener objects, and on a handset they
 * can start a cloud reconnect. sendData and the topic builders depend on the connected protocol
 * and local id that this state holds.
 */
package com.welrerio.warecommgr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welrerio.warecommgr.ble.BleCentralHolder;
import com.welrerio.warecommgr.bluetooth.BluetoothDataWrapper;
import com.welrerio.warecommgr.core.Protocol;
import com.welrerio.warecommgr.core.ProtocolFactory;
import com.welrerio.warecommgr.core.SystemPropertyUtil;
import com.welrerio.warecommgr.cloud.mqtt.CloudClientWrapper;
import com.welrerio.warecommgr.connection.ConnectionListener;
import com.welrerio.warecommgr.initsync.WearableHelper;
import com.welrerio.warecommgr.log.WearableLog;
import com.welrerio.warecommgr.storage.CommPreferences;
import com.welrerio.warecommgr.transfer.TransferManager;

import java.util.ArrayList;
import java.util.List;

public class ConnectionManager {

  private static String TAG = "ConnectionManager";

  /**
   * Created eagerly when the class loads. Instance fields hold the per-link state, but the
   * listener list, stateListener and sysState are static and shared across all callers.
   */
  private static ConnectionManager INSTANCE = new ConnectionManager();
  /**
   * Every add, remove and notify synchronizes on this list object, so registration from another
   * thread cannot interleave with a notification pass.
   */
  private static volatile ArrayList<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
  /**
   * Read once when the class loads. The default "default" contains no "watch", so a device without
   * the property is treated as a handset.
   */
  private final static String deviceCharacteristics = SystemPropertyUtil.getPropertyOrDefault("ro.build.characteristics", "default");
  
  /**
   * The three transport helpers are process-wide singletons used by disableTransports, initCloud
   * and the cloud subscribe methods.
   */
  private BluetoothDataWrapper bluetoothHelper = BluetoothDataWrapper.getInstance();
  private BleCentralHolder wearableHelper = BleCentralHolder.getInstance();
  private CloudClientWrapper cloudManager = CloudClientWrapper.getInstance();
  private Context appContext;
  private static ConnectionStateListener stateListener;
  private Protocol currentProtocol;
  /**
   * Maps a protocol number to its transport object. currentProtocol is reassigned from it on each
   * connect, send and cloud open(), so it only reflects the most recent use.
   */
  private ProtocolFactory dataBuffer = new ProtocolFactory();
  /**
   * Assigned only for protocol 2 in connectInternal or through setRemoteDevice, and persisted by
   * connect once an attempt has started.
   */
  private BluetoothDevice remoteDevice = null;

  /* Is connected */
  private boolean connected;

  /**
   *  connectedprotocol holds the currently connected transport
   */
  private int connectedProtocol;
  /**
   * Per-transport state: 1 means connected, and 2 (the start value) means not connected.
   * getStateForProtocol reads these, and handleConnectionEvent resets all four to 2 before it
   * records the reporting transport.
   */
  private int bleState = 2;
  private int btState = 2;
  private int wifiState = 2;
  private int cloudState = 2;

  /**
   * Set when a transport connect is issued and cleared by the next connection event. While it is
   * true, connectInternal refuses every new attempt.
   */
  private boolean connecting = false;

  byte[] pendingData = null;
  boolean sendPending = false;

  /**
   * Shared reconnect gate. handleUserTurnedOff sets it to 0 after a handset connect, reconnect
   * sets it to 2 before reconnecting, and an unforced reconnect proceeds only when it is 1.
   */
  private static int sysState = 0;

  private int maxRetries = 3;

  public interface ConnectionStateListener {
    public void onConnectionState(int state);
  }

  /**
   * Null and duplicate listeners are ignored, so each listener is notified at most once per event.
   */
  public static void addListener(ConnectionListener listener) {
    synchronized (listeners) {
      if (listener != null) {
        if (!listeners.contains(listener)) {
          listeners.add(listener);
        }
      }
    }
  }

  /**
   * Validates the request and then starts it. It returns true only after the chosen transport's
   * connect was called, not when the link is up. Error codes passed to the callback: 11 for unset
   * protocol, Bluetooth off or cloud unsupported; 12 for a malformed address; 13 for an unpaired
   * device; 14 for a missing network or cloud sync turned off.
   */
  private synchronized boolean connectInternal(Context ctx, String address, ConnectionOptions options, ConnectionCallback callback) {
    appContext = ctx.getApplicationContext();
    // This runs before any check, so a request marked ready resets the sync state even when it is
    // rejected below.
    clearCache(appContext, options != null && options.isReady());
    int protocolType;

    if (null != options) {
      protocolType = options.getProtocolType();
      // 0 is the int default of ConnectionOptions.protocolType, so options that never had
      // setProtocolType called are rejected here.
      if (protocolType == 0) {
        if (callback != null) {
          callback.onError(new RuntimeException("Protocol not set"), 11);
        }
        return false;
      }
    } else {
      // protocol comes from the stored connection setting
      protocolType = getConnectionMode(appContext);
    }

    WearableLog.debug(TAG,"inside connectWear protocolType :" + protocolType+
        " Connection Attempt In Progress :"+connecting);
    // Only a repeated Bluetooth request during a Bluetooth link is refused here. A cloud request
    // during a Bluetooth link proceeds and is later absorbed in handleConnectionEvent.
    if (connected) {
      if ((protocolType == 2)
          && (connectedProtocol == 2)) {
        WearableLog.debug(TAG,"Connection is already established via BT, return");
        return false;
      }
    }

    if (!connecting) {
      // apply checks for different modes of connection
      if (protocolType != 4) {
        /*
         * Connection over Cloud does not check for Bluetooth state
         */
        if (!isBluetoothEnabled()) {
          WearableLog.debug(TAG,"ConnectWear called when Bluetooth is off");
          if (callback != null) {
            callback.onError(new RuntimeException("Bluetooth is OFF !."), 11);

          }
          return false;
        }
      }
      if (protocolType == 2) {

        // getRemoteDevice throws IllegalArgumentException for a malformed address; the catch turns
        // that into error 12.
        try {
          // the call throws IllegalArgumentException    
          remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
              address);
        } catch(IllegalArgumentException iae) {
          if (callback != null) {
            callback.onError(new RuntimeException("Address not Valid !."), 12);

          }
          return false;
        }

        if (remoteDevice != null
            && remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
          WearableLog.debug(TAG,"ConnectWear called when bluetooth device is not paired");
          if (callback != null) {
            callback.onError(new RuntimeException("Device not Paired !."), 13);

          }
          return false;
        }

      } else if ( protocolType == 4) {
        // A cloud request needs a watch type other than 1. A handset must also have an active
        // network and sync over cloud turned on, while a watch skips both checks.
        if (isProtocolSupported(appContext, protocolType)) {
          // a watch may try even if there is no data connection
          if (!isWatch()) {
            if (isNetworkConnected(appContext)) {
              // sync over cloud should be turned on in cloud mode connections 
              if (!CommPreferences.isSyncOverCloud(appContext)) {
                if (callback != null) {
                  callback.onError(new RuntimeException("Enable sync over cloud from settings !."), 14);

                }
                return false;
              }
            } else {
              if (callback != null) {
                callback.onError(new RuntimeException("Data not enabled"), 14);
              }
              return false;
            }
          }
        } else {
          // doesn't support cloud
          if (callback != null) {
            callback.onError(new RuntimeException("Connecting over cloud not supported"),11);
          }
          return false;
        }
      }
      // The branches differ only in when connecting is set. If a transport reported an event from
      // inside connect, the first order would let handleConnectionEvent clear the flag, while the
      // second would set it again afterwards.
      if (2 == CommPreferences.getWatchType(ctx)) {
        connecting = true;
        currentProtocol = dataBuffer.getProtocol(protocolType);
        currentProtocol.connect(appContext,address,
            options, callback);
      } else {
        currentProtocol = dataBuffer.getProtocol(protocolType);
        currentProtocol.connect(appContext,address,
            options, callback);
        connecting = true;
      }
      return true;	
    } else {
      WearableLog.debug(TAG,"Connection request already in progress");
    }
    return false;
  }
  /**
   * Runs each listener on the caller's thread while the list lock is held, and inside the
   * synchronized event handlers the manager lock as well.
   */
  private void notifyListeners(final int state,final int errorCode, final int protocol ) {
    synchronized (listeners) {
      for (ConnectionListener listener : listeners) {
        listener.onConnectionStatusChanged(state,errorCode,protocol);
      }
    }
  }
  public static ConnectionManager getInstance() {
    return INSTANCE;
  }

  /*
   * The manager always uses the connected protocol to send data
   */
  private int protocolOf(final int length) {
    return getConnectedProtocol();
  }

  /*
   * Reconnects over cloud after a disconnect
   */
  private void autoReconnect(Context ctx) {
    // Reconnects only when the context is set, the initial sync is complete, sync over cloud is
    // on, and either the user has not turned the link off or sysState is not 2. reconnect(false)
    // then proceeds only when sysState is 1, so for example sysState 0 leads to no attempt.
    if ( null == ctx) {
      return;
    }
    if ( isDeviceReady(ctx) ) {
      if ( CommPreferences.isSyncOverCloud(ctx) ) {
        if ( !CommPreferences.isUserTurnedOff(ctx) ||
            getSysState() != 2) {
          reconnect(false);
        }
      }
    }
  }
  public static int getSysState() {
    return sysState;
  }
  public static boolean isAndroid() {
    // The default "ANDROID" makes this true unless the property is set to a value without that
    // substring.
    String prop = SystemPropertyUtil.getPropertyOrDefault("persist.sys.characteristics","ANDROID");
    if (prop.contains("ANDROID") )
      return true;
    else
      return false;
  }
  public static boolean isWatch() {
    if ( deviceCharacteristics.contains("watch")) {
      return true;
    } else
      return false;
  }
  private BluetoothAdapter getBluetoothAdapter() {
    return BluetoothAdapter.getDefaultAdapter();
  }
  /*
   * Returns the address of the local bluetooth adapter
   */
  private String getBluetoothAddress() {
    BluetoothAdapter bA = BluetoothAdapter.getDefaultAdapter();

    if (bA != null) {
      return bA.getAddress().toString();
    } else {
      return null;
    }
  }
  private boolean isBluetoothEnabled() {
    BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
    if (bta != null) {
      return bta.isEnabled();
    }
    return false;
  }
  /**
   * Builds the intent from appContext, which connectInternal or disableTransports must have set.
   */
  private void sendReconnectIntent() {
    Intent intent = new Intent(getContext(),CommunicationService.class);
    intent.setAction("borqsware.action.RECONNECT");
    intent.putExtra("actionType",5);
    getContext().startService(intent);
  }
  /*
   * Creates the cloud client if cloud is available
   */
  public boolean initCloud(Context ctx) {
    // The client is created only when cloud is available, yet the method returns true in every
    // case.
    if ( isProtocolAvailable(4,ctx ) ) {
      cloudManager.createClient(ctx);
    }
    return true;
  }
  public int getMaxRetries() {
    return maxRetries;
  }
  /*
   * Returns the local bluetooth address on a watch,
   * the stored device address otherwise
   */
  public String getLocalId() {
    // This id is the address part of every cloud topic from buildTopic.
    if ( isWatch()) {
      return getBluetoothAddress();
    } else {
      return CommPreferences.getDeviceAddress(getContext());
    }
  }
  public boolean isConnecting() {
    return connecting;
  }
  public boolean isConnected() {
    return connected;
  }
  public static boolean isNetworkConnected(Context context) {
    ConnectivityManager cm =
        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetworkInfo returns null when no network is active, which yields false here.
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    return netInfo != null && netInfo.isConnectedOrConnecting();
  }
  public void setMaxRetries(int maxRetries) {
    this.maxRetries = maxRetries;
  }
  /*
   * Check if device sync is complete
   */
  public static boolean isDeviceReady(Context ctx) {
    return WearableHelper.isSyncComplete(ctx);
  }
  private void setConnectedProtocol(int protocol) {
    connectedProtocol = protocol;
  }
  public String getSubscribeAddress() {
    return buildTopic(Constants.Topic.SUBSCRIBE);
  }
  /**
   * When a reconnect session exists and is not itself connecting, the reconnect intent is sent
   * before the new attempt. After a started attempt, the last assigned remoteDevice is stored,
   * whichever protocol was used.
   */
  public synchronized boolean connect(Context ctx, String address, ConnectionOptions options, ConnectionCallback callback) {
    if (ActiveSession.getInstance() != null && !ActiveSession.connecting) {
      sendReconnectIntent();
    }
    boolean started = connectInternal(ctx, address, options, callback);
    if (started && remoteDevice != null) {
      CommPreferences.saveBluetoothDevice(ctx, remoteDevice);
    }
    return started;
  }
  public String getPublishAddress() {
    return buildTopic(Constants.Topic.PUBLISH);
  }
  public String getPingAddress() {
    return buildTopic(Constants.Topic.PING);
  }
  public static void setSysState(int state) {
    ConnectionManager.sysState = state;
  }
  /**
   * A watch of type 2 gets only cloud, with no availability check. Otherwise the protocols are
   * walked in Constants.modeOrder, skipping 1 when isAndroid(), and each must be both supported
   * and available. For example, on a handset with Bluetooth on but no stored address, 2 is kept
   * and 4 is dropped.
   */
  public List<Integer> getAvailableProtocols(Context ctx) {
    List<Integer> protocols = new ArrayList<Integer>();
    if (isWatch() ) {
      int watchType = CommPreferences.getWatchType(ctx);
      if ( 2 == watchType ) {
        protocols.add(4);
        return protocols;
      }
    }
    for (int protocol : Constants.modeOrder) {
      if ( protocol == 1 && isAndroid() ) {
        WearableLog.debug(TAG, "BLE protocol not supported");
        continue;
      }
      if (isProtocolSupported(ctx, protocol)
          && isProtocolAvailable(protocol, ctx)) {
        protocols.add(protocol);
      }
    }
    return protocols;
  }
  /*
   * Sends data to bluetooth address or topic string
   */
  public void sendData(String addrOrTopic, byte data[]) {
    WearableLog.debug(TAG,"sendData : for URI/address : " +  addrOrTopic);
    // On a watch the reassignment below gives the same value, because protocolOf already returns
    // the connected protocol.
    int protoFinal = protocolOf(data.length);
    if (isWatch()) {
      // use the current connected protocol   
      protoFinal = getConnectedProtocol();
    }

    // Data is sent only when the connected transport's recorded state is 1. Otherwise it is only
    // logged and the caller gets no signal.
    if (getStateForProtocol(protoFinal) == 1) {
      WearableLog.debug(TAG,"wear connected is true");
      currentProtocol = dataBuffer.getProtocol(protoFinal);
      currentProtocol.sendData(addrOrTopic, data);
    } else {
      WearableLog.error("ConnectivityManager", "sendData called when there is no active connection");
    }
  }
  public Context getContext() {
    return appContext;
  }

  /*
   * Hands received data to the TransferManager
   */
  public void sendRaw(final byte[] data, boolean encode) {
    // Despite the name, the bytes go into TransferManager's receive path.
    TransferManager.getInstance().receiveData(data,encode);
  }
  public void sendMessage(final String topic, int protocol, final byte msg[],boolean encode) {
    TransferManager.getInstance().receivePacket(topic, 
        protocol,msg,encode);
  }
  public void sendToService(int protocol,final String topic) {
    TransferManager.getInstance().onDataSent(protocol,topic);
  }
  public int getConnectedProtocol() {
    return connectedProtocol;
  }

  public synchronized void updateConnectionState(int protocol,int state) {
    // -1 stands in for the error type when the transport reports none.
    handleConnectionEvent(protocol,state,-1);
  }
  public synchronized void handleConnectionEvent(int protocol, int state, int connectErrType) {
    // Cleared before filtering, so even a consumed event ends the in-progress attempt.
    connecting = false;
    if ( shouldConsumeEvent(state, connectErrType, protocol) ) {
      return;
    }

    if (connected ) {
      // A cloud link that comes up during a Bluetooth link only triggers open() on the cloud
      // transport. States, the connected protocol and listeners stay untouched.
      if ( (connectedProtocol == 2) && 
        (state == 1) && (protocol == 4) ) {
        // disconnect cloud and return
        currentProtocol = dataBuffer.getProtocol(4);
        currentProtocol.open();
        WearableLog.debug(TAG,"Connection is already established via BT, disconnect Cloud and return");
        return;
      }
    }
    // After this reset, only the transport that reports the event can hold state 1 in
    // setProtocolState.
    bleState = 2;
    btState = 2;
    cloudState = 2;
    wifiState = 2;
    
    if ( state == 1) {
      WearableLog.debug(TAG,"set  connected to true");
      connected = true;
      setConnectedProtocol(protocol);
      notifyListeners(1,connectErrType, protocol);
      // On a handset, a successful link clears the user-turned-off flag, records this protocol as
      // last used and sets sysState to 0. A watch only publishes a system property.
      if ( !isWatch() ) {
        handleUserTurnedOff(appContext, protocol);
      } else {
        SystemPropertyUtil.setProperty("sys.wearable.connected","true");
      }
      if ( isAndroid() ) {
        if ( null != wearableHelper ) {
          wearableHelper.cleanup();
        }
      }
    } else {
      // Any state other than 1 counts as a disconnect. It notifies listeners with 2 and may start
      // a cloud reconnect on a handset.
      WearableLog.debug(TAG,"set connected to false");
      connected = false;
      setConnectedProtocol(0);
      notifyListeners(2,connectErrType, protocol );
      if ( !isWatch() ) {
        autoReconnect(appContext);
      } else {
        SystemPropertyUtil.setProperty("sys.wearable.connected","false");
      }
    }
    setProtocolState(state,protocol);
    
  }
  public static void removeListener(ConnectionListener listener) {
    synchronized ( listeners ) {
      if ( null != listener ) {
        if ( listeners.contains(listener) ) {
          listeners.remove(listener);
        }
      }
    }
  }
  /**
   * Called after handleConnectionEvent reset the states, so connected ends up equal to (state ==
   * 1). For example, protocol 2 with state 1 sets btState to 1, connected to true and the
   * connected protocol to 2, then calls open() on the cloud transport.
   */
  private void setProtocolState(int state, int protocol) {
    switch ( protocol ) {
    case 1: bleState = state;
    break;
    case 2: btState = state;
    break;
    case 4: cloudState = state;
    break;
    case 3: wifiState = state;
    break;
    }
    if ((bleState == 1) ||
        (btState == 1) ||
        (wifiState == 1) ||
        (cloudState == 1)) {
      connected = true;
      setConnectedProtocol(protocol);
    } else {
      connected = false;
      // After the reset at least two of these are 2, so a disconnect event always sets the
      // connected protocol to 0.
      if ( (btState == 2) ||
          (wifiState == 2) ||
          (cloudState == 2) ) {
        setConnectedProtocol(0);
      }
    }
    // a transport other than cloud is running, notify the cloud protocol
    if ( (state == 1) &&
        protocol != 4 ) {
      currentProtocol = dataBuffer.getProtocol(4);
      currentProtocol.open();
    }
  }

  // Reconnects to the stored device over cloud
  private void reconnect(boolean force) {
    // Without a stored address nothing happens. A forced call also sends the reconnect intent when
    // a session exists.
    String addr = CommPreferences.getDeviceAddress(appContext);
    if (null != addr) { 
      if (force ) {
        if ( null != ActiveSession.getInstance() ) {
          sendReconnectIntent();
        }
      }
      if ( force || (getSysState() == 1) ) {
        // Setting 2 before connect keeps autoReconnect and later unforced reconnects from retrying
        // until sysState changes again. The null callback means a rejected attempt is silent.
        setSysState(2);
        ConnectionOptions options = new ConnectionOptions();
        options.setProtocolType(4);
        connect(appContext, addr, options, null);
      }
    }
  }
  /*
   * Returns the connection setting for handsets
   */
  public int getConnectionMode(Context ctx) {
    return CommPreferences.getDefaultConnPro(ctx);
  }
  /**
   * Only disconnect events (state 2) received while connected are consumed. If a reconnect session
   * is connecting, the event goes to that session with the connected protocol. Otherwise the event
   * is dropped when it comes from a transport other than the connected one, for example a cloud
   * drop during a Bluetooth link.
   */
  private boolean shouldConsumeEvent(int state, int error, int protocol){

    ActiveSession session = ActiveSession.getInstance();
    if (state == 2 ) {
      if (isConnected() && null != session) {
        if (session.getState() == ActiveSession.ConnectionState.STATE_CONNECTING) {
          session.onConnectionStatusChanged(2,error, getConnectedProtocol());
          WearableLog.debug(TAG,"notified to reconnect service");
          return true;
        }
      } 
      if (isConnected()) {
        // error received and already connected  
        // check if protocol in err is the same as the connected protocol
        // If not just consume and return
        if ( protocol != getConnectedProtocol() ) {
          WearableLog.debug(TAG,"Consuming event, no need to handle");
          return true;
        } 
      }
    }
    return false;
  }
  /**
   * A null context skips all three updates.
   */
  private void handleUserTurnedOff(Context ctx, int protocol) {
    if (null  == ctx) {
      return;
    }
    CommPreferences.setBooleanPreference(ctx, false,"userTurnedOff");
    CommPreferences.setLastConnPro(protocol, ctx);
    ConnectionManager.setSysState(0);
  }
  /*
   * Sets up the available transports
   * Returns true if any transport was handled
   */
  public boolean disableTransports(Context ctx, boolean isReady) {
    // Returns true when Bluetooth receiving started, BLE was set up or a cloud client was created.
    appContext = ctx.getApplicationContext();
    boolean disabled = false;
    // Bluetooth receiving also needs a default adapter; without one this step does not count
    // toward the result.
    if (isProtocolAvailable(2, ctx)) {
      BluetoothAdapter bA = getBluetoothAdapter();
      if (null != bA) {
        bluetoothHelper.startReceiving(bA);
        disabled = true;
      }
    }

    // BLE is set up only when isReady is false (callers pass isAndroid(): a non-Android peer).
    if (! isReady) {
      if (isProtocolAvailable(1, ctx)) {
        wearableHelper.init(ctx);
        disabled = true;
      }
    }

    if ( isProtocolAvailable(4, ctx) ) {
      cloudManager.createClient(ctx);
      disabled = true;
    }

    return disabled;
  }
  public void setRemoteDevice(BluetoothDevice remoteDevice) {
    this.remoteDevice = remoteDevice;
  }
  public String getStoredAddress() {
    return CommPreferences.getDeviceAddress(appContext);
  }

  public void notifyStateListener(int state) {
    if ( null != stateListener ) {
      stateListener.onConnectionState(state);
    }
  }
  /*
   * Reset the sync state when requested
   */
  private void clearCache(Context ctxt, boolean isReady) {
    // Only a true flag resets the sync state; false leaves it untouched.
    if ( isReady ) {
      WearableHelper.resetSyncState(ctxt);
    }
  }
  /**
   * Only cloud on watch type 1 is unsupported; every other protocol passes.
   */
  private boolean isProtocolSupported(Context ctx,int protocolType) {
    if ((protocolType == 4) &&
        (1 == CommPreferences.getWatchType(ctx))) {
      WearableLog.debug(TAG,"CLOUD protocol not supported");
      return false;
    } 
    return true;
  }
  public int getStateForProtocol(int protocol) {
    switch ( protocol ) {
    case 1:return bleState ;
    case 2: return btState;
    case 3: return wifiState;
    case 4: return cloudState;
    // Unknown protocol numbers, including 0 for no link, read as not connected.
    default: return 2;
    }
  }
  /**
   * Protocol 3 matches no case and is always reported unavailable. Cloud needs support, a Wi-Fi or
   * telephony feature, a stored device address and a connected network.
   */
  private boolean isProtocolAvailable(int protocol, Context ctx) {
    PackageManager pm = ctx.getPackageManager();
    boolean available = false;
    switch( protocol) {
    case 2: available = isBluetoothEnabled()  && pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    break;
    case 1: available = isBluetoothEnabled()  && pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    break;
    case 4: {
      if ( isProtocolSupported(ctx, protocol)) {
        boolean networkAvaialble = false;
        if ( pm.hasSystemFeature(PackageManager.FEATURE_WIFI) || pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
          networkAvaialble = true;
        }

        // cloud needs a stored device address
        String addr = CommPreferences.getDeviceAddress(ctx);
        if ( null  == addr) {
          available =  false;
        } else {
          available = networkAvaialble && isNetworkConnected(ctx) ;
        }
      } else {
        available = false;
      }
    }
    break;
    }
    return available;
  }
  public void saveDevice(BluetoothDevice device) {
    CommPreferences.saveBluetoothDevice(appContext, device);
  }
  public int getSettingsMode(Context ctx){
    return CommPreferences.getSubConnState(ctx);
  }
  public synchronized boolean sendCloudMessage(String[] topic, Context ctx, boolean create) {
    if (this.isConnected()) {
      // This tests the stored connection setting, not the protocol that is actually connected.
      if ( getConnectionMode(ctx) == 4) {
        cloudManager.unsubscribeTopics(topic, create);
        return true;
      }
    }
    return false;
  }
  public synchronized boolean sendCloudMessage(String message, Context ctx) {
    if (this.isConnected()) {
      if ( getConnectionMode(ctx) == 4) {
        cloudManager.subscribeTopic(message);
        return true;
      }
    }
    return false;
  }
  /**
   * Publish and subscribe use opposite prefixes on each side. On a watch with local id X, publish
   * is "default/companion/X", subscribe is "default/wearable/X" and ping is
   * "default/wearable/X||ping"; a handset swaps the prefixes.
   */
  private String buildTopic(Constants.Topic topicType) {
    String res = null;
    String addr = getLocalId();
    String prefix = null;
    switch (topicType) {
    case PUBLISH: {
      if ( isWatch()) {
        prefix = "default/companion/";
      } else {
        prefix = "default/wearable/";
      }
      res = prefix + addr;
    }
    break;
    case SUBSCRIBE: {
      if ( isWatch()) {
        prefix = "default/wearable/";
      } else {
        prefix = "default/companion/";
      }
      res = prefix + addr;
    }
    break;
    case PING: {
      if ( isWatch()) {
        prefix = "default/wearable/";
      } else {
        prefix = "default/companion/";
      }
      res = prefix + addr + "||ping";
    }
    break;
    // Any other topic type yields the raw local Bluetooth address, with no prefix.
    default:
      //default to address 
      res = getBluetoothAddress();
    }
    return res;
  }
}

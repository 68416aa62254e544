/*
 * Stores and reads the comm manager's settings in one private SharedPreferences file, one key per
 * setting, through static getter and setter pairs. Every method reopens that file by name from the
 * Context it is given, so the only state they share is the file itself. All setters but
 * setBooleanPreference and setLastConnPro write synchronously with commit(). Getters fall back to
 * fixed defaults when a key is absent. getWatchType may work out a value and store it during its
 * first read. WearableHelper writes the peer's reported device type and version here and reads
 * them back for its version check.
 */
package com.welrerio.warecommgr.storage;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;

import com.welrerio.warecommgr.core.SystemPropertyUtil;
import com.welrerio.warecommgr.log.MqttBrokerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CommPreferences {

  /**
   * Every method opens this same file, so changing the name leaves all previously stored values
   * unreachable.
   */
  private static final String PREFERENCES_NAME = "CommManagerPreferences";
  
  /**
   * Preference key of the sub connection state.
   */
  private static final String PREFER_KEY_SUB_CONN_STATE= "sub_conn_state";
  
  /**
   * Preference key of the device type reported by the paired device.
   */
  private static final String PREFER_KEY_DEVICE_TYPE = "device_type_name";
  
  
  private static final String PREFER_KEY_APP_VERSION = "app_version";
  
  /**
   * Same string as the JSON key WearableHelper uses for the version exchange, but the two are
   * independent; only this one addresses the stored preference.
   */
  private static final String PREFER_KEY_REMOTE_COMM_MGR_VERSION = "remote_commgr_version";
  
  private static final String PREFER_KEY_WATCH_CONNECTED_TYPE = "watch_connected_type";
  
  private static final String PREFER_KEY_WATCH_BUILD_NUMBER = "watch_build_number";
  
  private static final String PREFER_KEY_WATCH_DIMENSIONS = "watch_dimensions";
  
  private static final String PREF_KEY_AGENT_NAME = "agent_name";
  
  private static final String PREF_KEY_SYNCING_AGENT_NAME = "syncing_agent_name";
  
  private static final String PREF_KEY_CONNECTION_STATE = "conn_state";
  
  /**
   * A value is cached under this key only on devices without FEATURE_WATCH; on a watch
   * getWatchType never reads or writes it.
   */
  private static final String PREF_KEY_WATCH_TYPE = "watchType";
  
  private static final String PREF_KEY_SYNC_OVER_CLOUD = "pref_key_sync_over_cloud";
  
  private static final String PREF_KEY_CURRENT_SERVER = "current_server";
  
  private static final String PREF_KEY_MQTT_KEEP_ALIVE = "mqtt_keep_alive";
  
  private static final String PREF_KEY_IOT_CLIENT_ID = "iot_client_id";
  
  private static final String PREF_KEY_IOT_END_POINT = "iot_end_point";
  
  private static final String PREF_KEY_WATCH_MODEL = "watch_model";
  
  private static final String PREF_KEY_WATCH_PRODUCT = "watch_product";
  
  /**
   * Holds the ordinal of WearableHelper.SyncState, so reordering that enum changes the meaning of
   * values already stored.
   */
  private static final String PREF_KEY_DATA_SYNC_STATE = "data_sync_state";
  
  private static final String PREF_KEY_DEFAULT_CONN_PRO = "defConnPro";

  private static final String PREF_KEY_USER_TURNED_OFF = "userTurnedOff";

  private static final String PREF_KEY_WEARABLE_DEVICE_ADDRESS = "deviceAddress";

  private static final String PREF_KEY_REMOTE_BUET_DEVICE_NAME="deviceName";

  /**
   * Holds the value of BluetoothDevice.getType(), written alongside the name and address in
   * saveBluetoothDevice.
   */
  private static final String PREF_KEY_BLUETOOTH_DISCONNECT_TYPE="type";

  private static final String  PREF_LAST_CONN_PRIORITY="lastConnPro";
/**
 * save information of Wearable device to preference.
 * @param context
 * @param device
 */
  public static void saveBluetoothDevice(Context context, BluetoothDevice device){
    // The name, type and address go into one editor and one commit, so they are stored together;
    // device must be non-null or the first getter call throws.
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
    editor.putString(PREF_KEY_REMOTE_BUET_DEVICE_NAME, device.getName());
    editor.putInt(PREF_KEY_BLUETOOTH_DISCONNECT_TYPE, device.getType());
    editor.putString(PREF_KEY_WEARABLE_DEVICE_ADDRESS, device.getAddress());
    editor.commit();
  }
  
  public static void setWatchBuildNumber(Context context, String watchBuildNumber) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
    editor.putString(PREFER_KEY_WATCH_BUILD_NUMBER, watchBuildNumber);
    editor.commit();
  }
  
  /**
   * 
   * @param context
   * @param iState
   */
  public static void setDataSyncState(Context context, int iState) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
    editor.putInt(PREF_KEY_DATA_SYNC_STATE, iState);
    editor.commit();
  }
  
  public static int getDataSyncState(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    // The default 4 is the ordinal of SYNC_NA (NO_SYNC=0 through SYNC_NA=4), so before any state
    // is saved both isSyncComplete and isSyncing return false.
    return prefs.getInt(PREF_KEY_DATA_SYNC_STATE, 4);
  }
  
  public static int getDefaultConnPro(Context context){
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    // Falls back to 2, or to 4 when the watch type is 2; a stored value always wins. Note that
    // getWatchType may write the watch type as a side effect.
    int defaultValue = 2;
    if(getWatchType(context) == 2){
      defaultValue = 4;
    }
    return prefs.getInt(PREF_KEY_DEFAULT_CONN_PRO,defaultValue );
  }
  
  public static void  setIotEndPoint(Context context, String iotEndPoint) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
    editor.putString(PREF_KEY_IOT_END_POINT, iotEndPoint);
    editor.commit();
  }
  
  public static void setAgentName(Context context, String agentName) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
    editor.putString(PREF_KEY_AGENT_NAME, agentName);
    editor.commit();
  }
  
  public static String getAgentName(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    // Returns null when no agent name has ever been saved.
    String sValue = prefs.getString(PREF_KEY_AGENT_NAME, null);
    return sValue;
  }
  
  public static void setWatchConnectedType(Context context, String connectedType) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
    editor.putString(PREFER_KEY_WATCH_CONNECTED_TYPE, connectedType);
    editor.commit();
  }

  public static String getDeviceAddress(Context context){
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    return prefs.getString(PREF_KEY_WEARABLE_DEVICE_ADDRESS, null);
  }
  
  public static void setWatchModel(Context context, String watchModel){
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
    editor.putString(PREF_KEY_WATCH_MODEL, watchModel);
    editor.commit();
  }
  
  public static void setWatchProduct(Context context, String watchProduct){
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
    editor.putString(PREF_KEY_WATCH_PRODUCT, watchProduct);
    editor.commit();
  }
  
  public static int getWatchType(Context context) {
  // A null Context yields -1 instead of throwing; the other getters here have no such guard.
  if(context==null){
    return -1;
  }
  PackageManager packageManager = context.getPackageManager();
  // With FEATURE_WATCH the type comes from a system property, mapped to an id by
  // MqttBrokerConfig.typeIdOf, and is read fresh on each call without being stored.
  boolean isTablet = packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH);
  int iWatchType = -1;
  if(isTablet){
    String watchType = SystemPropertyUtil.getProperty("persist.sys.watchtype");
    iWatchType = MqttBrokerConfig.typeIdOf(watchType);
  }else{
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    // 0 means nothing stored yet; detection then runs once and its result is saved, so later calls
    // skip reading the asset.
    iWatchType = prefs.getInt(PREF_KEY_WATCH_TYPE, 0);
  if (iWatchType == 0){
    iWatchType = detectWatchType(context);
    setWatchType(context, iWatchType);
    }
  }
  return iWatchType;
 }

  public static  boolean isUserTurnedOff(Context context){
    final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    boolean isUserTurnedOff = prefs.getBoolean(PREF_KEY_USER_TURNED_OFF, false);
    return isUserTurnedOff;
  }
  
  public  static boolean isSyncOverCloud(Context context) {
    // Stays false for a null Context.
    boolean isCloudSync = false;
    if (context != null) {
      final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      // The stored flag wins; when unset, watch type 2 defaults to cloud sync on and every other
      // type to off.
      if (getWatchType(context) == 2) {
        isCloudSync = prefs.getBoolean(PREF_KEY_SYNC_OVER_CLOUD, true);
      } else {
        isCloudSync = prefs.getBoolean(PREF_KEY_SYNC_OVER_CLOUD, false);
      }
    }
    return isCloudSync;
  }
  
  /**
   * Reads the watch type from the bundled asset, falling back to 1 when it cannot be read.
   */
  private static int detectWatchType(Context context){
  // Kept as the result when the asset cannot be opened or read.
  int iWatchType = 1;
  BufferedReader bufferReader = null;
  try{
  InputStream inputStream = context.getAssets().open("watchtype.txt");
  bufferReader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
  // Only the first line is parsed; text that is not an integer, or a missing line, raises
  // NumberFormatException, which the IOException handler below does not catch, so it reaches
  // getWatchType.
  iWatchType = Integer.valueOf(bufferReader.readLine());
  bufferReader.close();
  // Clearing the reference after closing lets the finally block tell that the reader is already
  // closed, so it only closes again on the error path.
  bufferReader = null;
  }catch (IOException exception)
  {
  exception.printStackTrace();
  }
  finally
  {
  if(bufferReader !=null)
  {
  try {
  bufferReader.close();
  } catch (IOException ignore) {
  }
  }
  }
  return iWatchType;
  }

  
  public static void setSyncingAgentName(Context context, String agentName) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
    editor.putString(PREF_KEY_SYNCING_AGENT_NAME, agentName);
    editor.commit();
  }
  
  public static void setCurrentServer(Context context, String server) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
    editor.putString(PREF_KEY_CURRENT_SERVER, server);
    editor.commit();
  }
  
  /**
   * save the watch dimensions information to preference
   * @param context
   * @param watchDimensions
   */
  public static void setWatchDimensions(Context context, String watchDimensions) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
    editor.putString(PREFER_KEY_WATCH_DIMENSIONS, watchDimensions);
    editor.commit();
  }
  
  public static void setSubConnState(Context context, int connState){
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
    editor.putInt(PREFER_KEY_SUB_CONN_STATE, connState);
    editor.commit();
  }
  
  public static int getConnState(Context context){
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    // 0 is returned when no connection state has been saved.
    return prefs.getInt(PREF_KEY_CONNECTION_STATE, 0);
  }
  
  public static void setWatchType(Context context, int iWatchType) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
      editor.putInt(PREF_KEY_WATCH_TYPE, iWatchType);
    editor.commit();
  }
  
  /**
   * Because the default is "ANDROID", WearableHelper.isVersionCompatible compares versions until a
   * peer reports some other device type.
   */
  public static String getDeviceTypeName(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    // Default when no device type was stored
    return prefs.getString(PREFER_KEY_DEVICE_TYPE, "ANDROID");
  }
   
  public static String  getIotEndPoint(Context context) {
    // Passing the initial null as the default makes this return null when no endpoint is stored.
    String iotEndPoint = null;
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    iotEndPoint = prefs.getString(PREF_KEY_IOT_END_POINT, iotEndPoint);
    return iotEndPoint;
  }
  
  public static int getMqttKeepAlive(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    // -1 is returned when no keep-alive value has been stored.
    int iKeepAlive = prefs.getInt(PREF_KEY_MQTT_KEEP_ALIVE, -1);
    return iKeepAlive;
  }
  
  public static int getRemoteCommgrVersion(Context context){
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    // The default matches the local version constant in WearableHelper, so before any peer reports
    // a version isVersionCompatible finds the two equal and returns true.
    return prefs.getInt(PREFER_KEY_REMOTE_COMM_MGR_VERSION, 28022018);
  }

  
  public static String getCurrentServer(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    // Used whenever no server has been saved with setCurrentServer.
    String defValue = "comm-server.example";
    String serverCfg = prefs.getString(PREF_KEY_CURRENT_SERVER, defValue);
    return serverCfg;
  }
  
  /**
   * The caller chooses the key, so this can overwrite any boolean in the file, such as the
   * cloud-sync or user-turned-off flags; a null Context does nothing.
   */
  public static void setBooleanPreference(Context context,  boolean flagValue,String keyName) {
    if(context!=null){
      SharedPreferences preferences=context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      Editor editor=preferences.edit();
      editor.putBoolean(keyName, flagValue);
      // apply() writes asynchronously and reports no result, unlike the commit() used by most
      // setters.
      editor.apply();
    }
  }
  /**
   * Saves the iot client id to preference.
   * @param context
   * @param iotClientId
   */
  public static void setIotClientId(Context context, String iotClientId) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
    editor.putString(PREF_KEY_IOT_CLIENT_ID, iotClientId);
    editor.commit();
  }

  public static void setRemoteCommgrVersion(Context context, int rcmv){
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
    editor.putInt(PREFER_KEY_REMOTE_COMM_MGR_VERSION, rcmv);
    editor.commit();
  }

  public static int getSubConnState(Context context){
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    // -1 is returned when no sub connection state has been saved.
    return prefs.getInt(PREFER_KEY_SUB_CONN_STATE, -1);
  }
  
  public static void setDeviceTypeName(Context context, String deviceTypeName){
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
    editor.putString(PREFER_KEY_DEVICE_TYPE, deviceTypeName);
    editor.commit();
  }
  
  /**
   * Takes the Context last, unlike the other setters; a null Context is ignored and the write uses
   * apply().
   */
  public static void setLastConnPro(int connectionPriority, Context context){
    if(context!=null){
      SharedPreferences preferences=context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      Editor editor=preferences.edit();
      editor.putInt(PREF_LAST_CONN_PRIORITY, connectionPriority);
      editor.apply();
    }
  }
  
  public static void setConnState(Context context, int iConnState) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
    editor.putInt(PREF_KEY_CONNECTION_STATE, iConnState);
    editor.commit();
  }
  
  public static void  setAppVersion(Context context, String versionName) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    Editor editor = prefs.edit();
    // Filled from the peer's key_app_version by WearableHelper.applyAppInfo, so it holds the
    // remote app's version name, not this app's.
    editor.putString(PREFER_KEY_APP_VERSION, versionName);
    editor.commit();
  }
  
  public static String getIotClientId(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    // Returns null when no client id has been saved.
    return prefs.getString(PREF_KEY_IOT_CLIENT_ID, null);
   }
  
}

package com.welrerio.warecommgr.initsync;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import com.welrerio.warecommgr.core.SystemPropertyUtil;
import com.welrerio.warecommgr.log.WearableLog;
import com.welrerio.warecommgr.storage.CommPreferences;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class WearableHelper {
  /**
   * Matched whole and case-sensitively by isInitMessageUri, so a URI that differs only in case or
   * has extra trailing text is not treated as an init message.
   */
  private static final String[] initMessageUris = {"com.welrerio.wearable.INIT_MSG_URI", 
                                                   "com.welrerio.wearable.INIT_MSG_ACK_URI", 
                                                   "com.welrerio.wearable.INIT_SYNC_ACK_URI", 
                                                   "com.welrerio.wearable.INIT_SYNC_COMPLETE_URI", 
                                                   "com.welrerio.wearable.INIT_SYNC_URI", 
                                                   "com.welrerio.wearable.INIT_MSG_BAD_MATCH"};
  
  /**
   * Sets the state of the current initial data sync.
   * 
   * @param context
   * @param state Items from {@link SyncState}
   */
  public static void setSyncState(Context context, SyncState state) {
    // The enum ordinal is what gets persisted, so reordering or inserting SyncState constants
    // changes the meaning of values already stored.
    CommPreferences.setDataSyncState(context, state.ordinal());
  }
  
  /**
   * Retrieves the current state of the initial data sync.
   * 
   * @param context
   * @return A state from {@link SyncState}.
   */
  public static int getSyncState(Context context) {
    return CommPreferences.getDataSyncState(context);
  }
  
  /**
   * Retrieves the agent name of the connected Wearable device.
   * 
   * @param context
   * @return The agent name.
   */
  public static String getAgentName(Context context) {
    return CommPreferences.getAgentName(context);
  }
  
  
  /**
   * The keys written here must match the ones applyWatchInfo reads. If the receiving side finds
   * any key missing, it stores nothing at all.
   */
  public static byte[] buildWatchInfo(Context context) {
    JSONObject json = new JSONObject();
    
    try {
      json.put("key_watch_connected_type", SystemPropertyUtil.getPropertyOrDefault("persist.sys.watch.conn.type", 
                                                                                   "tethered"));
      json.put("key_watch_build_number", Build.ID);
      
      //Screen size as a simple 
      //CSV triple (width, height, density)
      int h = Resources.getSystem().getDisplayMetrics().heightPixels;
      int w = Resources.getSystem().getDisplayMetrics().widthPixels;
      float density = Resources.getSystem().getDisplayMetrics().density;
      StringBuilder sb = new StringBuilder();
      // Width comes first even though height is read first. For example, a 320x320 screen at
      // density 2 gives "320,320,2.0".
      sb.append(w).append(",").append(h).append(",").append(density);
      json.put("key_watch_dimensions", sb.toString());
      json.put("model", android.os.Build.MODEL);
      json.put("product", android.os.Build.PRODUCT);
      // This literal also appears in isVersionCompatible, logVersions, buildAppInfo and as the
      // default in CommPreferences.getRemoteCommgrVersion. All of them must change together or the
      // peers stop matching.
      json.put("remote_commgr_version", 28022018);
      
    } catch (JSONException ignore) {
    }
    // If a put threw, the JSON holds only the keys added before it. The bytes use the platform
    // default charset, which matches the decoding in applyWatchInfo.
    return json.toString().getBytes();
  }
  
  
  /**
   * Convenience method to use {@link #getSyncState(Context)} and {@link SyncState}.
   * 
   * @param context
   * @return Whether the sync process is complete.
   */
  public static boolean isSyncComplete(Context context) {
    // Compares raw ints, so a stored value outside the enum range reads as not complete.
    return WearableHelper.getSyncState(context) == SyncState.SYNC_COMPLETE.ordinal();
  }
  
  
  /**
   * Convenience method to check if the initial data sync is 
   * currently underway for the currently-paired Wearable device.
   * 
   * @param context
   * @return Whether the sync process is currently underway.
   */
  public static boolean isSyncing(Context context) {
    return WearableHelper.getSyncState(context) == SyncState.SYNCING.ordinal();
  }
  
  
  /**
   * Whether the local and the remote comm manager are running the same 
   * release.
   * 
   * @param context
   * @return Whether the connected devices are running the same release.
   */
  public static boolean isVersionCompatible(Context context) {
    //Only an ANDROID peer has its version compared; any other is always compatible
    if (!"ANDROID".equals(CommPreferences.getDeviceTypeName(context))) return true;
    
    // When no remote version is stored, CommPreferences returns this same number, so a peer that
    // never reported one counts as compatible.
    int v = 28022018;
    int rv = CommPreferences.getRemoteCommgrVersion(context);
    return v == rv;
  }
  
  
  /**
   * Triggers the logging of the version numbers for the local comm manager and 
   * the paired wearable device.
   */
  public static void logVersions(Context context) {
    StringBuilder sb = new StringBuilder();
    int v = 28022018;
    int rv = CommPreferences.getRemoteCommgrVersion(context);
    sb.append("Acmeware comm manager ").append(" version is: ").append(v).append(" Remote comm manager version is: ").append(rv);
    WearableLog.debug("Wearable:", sb.toString());
  }
  
  
  /**
   * Resets the sync state to {@link SyncState#NO_SYNC}.
   * 
   * @param context
   */
  public static void resetSyncState(Context context) {
    CommPreferences.setDataSyncState(context, SyncState.NO_SYNC.ordinal());
  }
  
  
  /**
   * Enumeration of states indicative of the progress of 
   * the initial sync for a Wearable device.
   * 
   *
   */
  public enum SyncState {
      /**
       * Persisted by ordinal (NO_SYNC=0 through SYNC_NA=4), so new states may only be appended at
       * the end. CommPreferences reads an unset state as 4, i.e. SYNC_NA.
       */
      NO_SYNC, SYNCING, SYNC_COMPLETE, SYNC_ERROR, SYNC_NA
  }
  
  
  public static boolean isInitMessageUri(String uri) {
    // A null uri returns false.
    return Arrays.asList(initMessageUris).contains(uri);
  }
  
  
  /**
   * Sets the agent name of the connected Wearable device.
   */
  public static void setAgentName(Context context, String devName) {
    CommPreferences.setAgentName(context, devName);
  }
  
  
  public static void setSyncingAgentName(Context context, String agentName) {
    CommPreferences.setSyncingAgentName(context, agentName);
  }
  
  
  /**
   * Held in memory only, so it is null again after the process restarts.
   */
  private static String pName;
  
  public static void setPendingName(String name) {
    pName = name;
  }
  
  public static String getPendingName() {
    return pName;
  }
  
  
  /**
   * Decodes with the platform default charset, the same as bytesToString. A null array throws.
   */
  public static String bytesToText(byte[] data) {
    String actualString = new String(data);
    return actualString;
  }
  
  /**
   * Utility to convert bytes into a String using the platform default charset.
   * 
   * @param data
   * @return
   */
  public static String bytesToString(byte[] data) {
    String actualString = new String(data);
    return actualString;
  }
  
  
  public static void applyWatchInfo(Context context, byte[] bytes) {
    //Let's now process the various hardware features of the Watch
    try {
      if (bytes != null && bytes.length > 0) {
        String s = new String(bytes);
        JSONObject json = new JSONObject(s);
        
        // Every field is read before anything is stored. A missing key or a non-integer version
        // therefore throws before any preference is written, and the stored watch info is never
        // half-updated.
        String watchType = json.getString("key_watch_connected_type");
        String watchBuildNumber = json.getString("key_watch_build_number");
        String watchDimensions = json.getString("key_watch_dimensions");
        String model = json.getString("model");
        String product = json.getString("product");
        int rcv = json.getInt("remote_commgr_version");

        CommPreferences.setWatchConnectedType(context, watchType);
        CommPreferences.setWatchBuildNumber(context, watchBuildNumber);
        CommPreferences.setWatchDimensions(context, watchDimensions);
        CommPreferences.setWatchModel(context, model);
        CommPreferences.setWatchProduct(context, product);
        CommPreferences.setRemoteCommgrVersion(context, rcv);
      }
    } catch (JSONException e) {
    }
  }
  
  /**
   * Consolidates the various details about this Android/Handset device 
   * that the Watch needs to be aware of into a single method invocation 
   * which returns a packed up JSON representation.
   * 
   * It contains:
   * <ul>
   * <li>The application version (versionName)</li>
   * <li>The device type</li>
   * <li>The version of the communication manager</li>
   * </ul>
   * 
   * @return
   */
  public static byte[] buildAppInfo(Context context) {
    JSONObject json = new JSONObject();

    try {
      // If the package lookup fails, no key is added at all. The resulting "{}" makes the
      // receiver's applyAppInfo store nothing.
      String version = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).versionName;
      json.put("key_app_version", version);
      json.put("key_device_type", "ANDROID");
      // Must equal the literal in buildWatchInfo and isVersionCompatible.
      json.put("remote_commgr_version", 28022018);
    } catch (PackageManager.NameNotFoundException|JSONException ignore) {
    }
    return json.toString().getBytes();
  }

  public static void applyAppInfo(Context context, byte[] bytes) {
    try {
      if (bytes != null && bytes.length > 0) {
        String s = new String(bytes);
        JSONObject json = new JSONObject(s);
        // Uses the same reads-before-writes order as applyWatchInfo. A payload lacking any key
        // leaves the stored version, device type and remote version unchanged.
        String appVersion = json.getString("key_app_version");
        String deviceType = json.getString("key_device_type");
        int remoteCommMgrVersion = json.getInt("remote_commgr_version");
        CommPreferences.setAppVersion(context, appVersion);
        CommPreferences.setDeviceTypeName(context, deviceType);
        CommPreferences.setRemoteCommgrVersion(context, remoteCommMgrVersion);
      }
    } catch (JSONException e) {
    }
  }
  
  public static void setSubConnState(Context context, int state) {
    CommPreferences.setSubConnState(context, state);
  }
}

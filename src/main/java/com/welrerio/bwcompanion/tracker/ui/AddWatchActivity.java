/*
 * Registers a tracker as a new member and adds it to a supervisor group. onCreate reads the device
 * model, the type and a "$"-joined MAC/phone string from the launching intent. addWatch checks the
 * form and builds the JSON request. When no admin group is stored locally, TrackerSyncTask first
 * syncs group trackers and then calls addWatchToServer; otherwise that method runs at once.
 * AddWatchTask then registers the member, creates or finds a group, and posts the member into it,
 * recording its progress in addState and the saved ids. On success it opens
 * AddWatchSuccessActivity and broadcasts the new tracker id inside the app.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.connection.MessageKeys;
import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;
import app.core.wearable.device.model.UserInfo;
import app.core.wearable.device.state.AppPreferences;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.db.UgsDBProvider;
import com.welrerio.bwcompanion.tracker.utils.AnalyticsLogger;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.ImageUtils;
import com.welrerio.bwcompanion.tracker.utils.PermissionUtils;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddWatchActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
  private final String TAG = AddWatchActivity.class.getSimpleName();
  /**
   * Progress markers for AddWatchTask: 0 means nothing is done yet, 1 means the member is
   * registered, and 2 means the group id is known and only the membership post remains.
   */
  private final int STATE_IDLE = 0;
  private final int STATE_ADDING = STATE_IDLE + 1;
  private final int STATE_DONE = STATE_ADDING + 1;
  private int addState = STATE_IDLE;
  /**
   * Ids saved by AddWatchTask as its steps finish, so a run that starts at a later state can reuse
   * them instead of registering again.
   */
  private String addedMemberID = "", addedGroupID = "";
  /**
   * Set to 1 when the intent's type is "watch"; only then are model and type sent in the
   * registration body.
   */
  private int isWatch = 0;

  /**
   * Both come from the "mac" intent extra, taken as its first and second "$"-separated parts.
   */
  private String macAddress;
  private String phoneNumber;

  private String deviceModel;
  private String deviceType;
  /**
   * Local member id (m_id) of the registered tracker, set in AddWatchTask and used for the photo
   * upload and the addTracker broadcast.
   */
  private String trackerId;

  private ImageView profileImage;
  private EditText childNameInput;
  private TextView childNumberView;
  private EditText nickNameInput;
  /**
   * Stays null until a photo is picked, and the photo upload is skipped while it is null.
   */
  private String imagePath;
  private Context context;
  private Resources resources;

  /**
   * Click handler for the add button. Every blank field gets its error before returning, so the
   * user sees all problems at once. The phone format is checked only when a number is present.
   */
  public void addWatch(View v) {
    String childName = childNameInput.getText().toString();
    String childNumber = childNumberView.getText().toString();
    String nickName = nickNameInput.getText().toString();
    boolean nameBlank, numberBlank, isInvalid = false;

    nameBlank = CommonUtils.isBlank(childName);
    numberBlank = CommonUtils.isBlank(childNumber);
    if (nameBlank) {
      childNameInput.setError(getString(R.string.error_empty));
    }
    if (numberBlank) {
      childNumberView.setError(getString(R.string.error_empty));
    } else {
      isInvalid = !CommonUtils.isValidPhoneNumber(childNumber);
      if (isInvalid) {
        childNumberView.setError(getString(R.string.error_mobile));
      }
    }

    // Any failed check stops here, before any network or JSON work.
    if (nameBlank || numberBlank || isInvalid)
      return;

    if (CommonUtils.isNetworkConnected(context)) {
      try {
        JSONObject json = new JSONObject();
        json.put("name", childName);
        json.put("phone", childNumber);
        if (isWatch == 1) {
          json.put("model", deviceModel);
          json.put("type", deviceType);
        }
        // The nickname goes in a nested object, e.g.
        // {"name":..,"phone":..,"metaprofile":{"nick_name":..}}.
        JSONObject metaProfile = new JSONObject();
        metaProfile.put("nick_name", nickName);
        json.put("metaprofile", metaProfile);
        // With no admin group stored locally, trackers are synced from the server first and
        // TrackerSyncTask calls addWatchToServer when it ends; otherwise the add starts at once.
        ArrayList<UserInfo> list = UgsDBHelper.getAdminGroups(context);
        if (list.size() <= 0) {
          AddWatchActivity.TrackerSyncTask task = new AddWatchActivity.TrackerSyncTask(context, json);
          task.execute();
        } else {
          addWatchToServer(json);
        }

      } catch (JSONException e) {
        // A failed put only prints the stack trace; no task starts and the user sees no message.
        e.printStackTrace();
      }
    } else {
      // Offline, nothing is sent and a no-internet snackbar is shown instead.
      CommonUtils.showSnackbar(context, 0,
          findViewById(R.id.CoordinatorLayout), getString(R.string.no_internet));
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent result) {
    super.onActivityResult(requestCode, resultCode, result);
    // handleCropResult turns the picker or cropper result into an Intent whose extras carry the
    // image path and whether the image was cropped.
    Intent extra = ImageUtils.handleCropResult(context, requestCode, resultCode, result);

    // A blank path, e.g. a cancelled pick, keeps any photo picked earlier.
    String pickedPath = extra.getStringExtra("imagePath");
    if (!CommonUtils.isBlank(pickedPath)) {
      imagePath = pickedPath;
      // The cropped flag is passed on to loadScaledBitmap. A null bitmap leaves the old preview
      // showing, although imagePath already points to the new file.
      boolean isCrop = extra.getBooleanExtra("isCropped", false);
      Bitmap bitmap = ImageUtils.loadScaledBitmap(imagePath, isCrop);
      if (bitmap != null) {
        profileImage.setImageBitmap(bitmap);
      }
    }
  }

  public void onChangeContactImageClick(View v) {
    // Runtime permissions exist only from API 23 (M); on older versions the picker opens at once.
    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      // When permissions are missing, a request with code 2011 is sent and the picker opens later
      // from onRequestPermissionsResult.
      if (!requestPermissionsIfNeeded(2011)) {
        return;
      }
      startImageCrop();
    }else{
      startImageCrop();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_watch);
    context = this;
    resources = context.getResources();
    bindViews();
    // The direct calls on the extras mean the launching intent must carry "model", "type" and
    // "mac"; a missing extra throws here.
    deviceModel = getIntent().getStringExtra("model").toLowerCase();
    deviceType = getIntent().getStringExtra("type").toLowerCase();
    String info = getIntent().getStringExtra("mac");
    // split takes a regex, so "$" is escaped. For example, "abc$123" gives MAC "abc" and phone
    // "123", while a string with no "$" makes infoArray[1] throw.
    String infoArray[] = info.split("\\$");
    if (deviceType.equals("watch")) isWatch = 1;
    macAddress = infoArray[0];
    phoneNumber = infoArray[1];
    childNumberView.setText(phoneNumber);
    
    // The default name is picked by how many watches are stored. With 2 stored watches it uses
    // entry 2 of child_default_name; at 10 or more the field stays empty. The array therefore
    // needs an entry for each count below 10.
    ArrayList<UserInfo> watchList = UgsDBHelper.getWatches(context);
    if (watchList.size() < 10) {
      String[] defaultNames = getResources().getStringArray(R.array.child_default_name);
      childNameInput.setText(defaultNames[watchList.size()]);
      // Puts the cursor after the prefilled name so typing appends to it.
      childNameInput.setSelection(childNameInput.getText().length());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int targetId = item.getItemId();
    // The toolbar up arrow closes the screen without adding anything.
    if (targetId == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Any denied permission leaves the picker closed. The request code is not checked, so any
    // result on this screen with every permission granted opens the picker.
    if (!PermissionUtils.allPermissionsGranted(permissions, grantResults)) {
      return;
    }
    startImageCrop();
  }

  private void bindViews() {
    profileImage = (ImageView) findViewById(R.id.profile_image);
    childNameInput = (EditText) findViewById(R.id.child_name);
    childNumberView = (TextView) findViewById(R.id.child_number);
    nickNameInput = (EditText) findViewById(R.id.nick_name);
    RelativeLayout layout = (RelativeLayout) findViewById(R.id.watch_layout);
    layout.requestFocus();
  }

  /**
   * Opens the image picker; its result comes back through onActivityResult.
   */
  private void startImageCrop() {
    com.theartofdev.edmodo.cropper.CropImage.startPickImageActivity(this);
  }

  private void showToast(String msg) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
  }

  /**
   * Both must be granted before the picker opens on API 23 and above.
   */
  private static final String[] PERMISSIONS = new String[]{
      Manifest.permission.CAMERA,
      Manifest.permission.READ_EXTERNAL_STORAGE
  };

  /**
   * Check if the wanted permissions are granted or need to be requested
   *
   * @param requestCode request code passed to the permission request
   * @return {@code true} if all of them are granted, {@code false} if not and request sent
   */
  private boolean requestPermissionsIfNeeded(int requestCode) {
    // Only permissions not yet granted are requested. For example, with CAMERA already granted,
    // the request holds only READ_EXTERNAL_STORAGE.
    boolean allGranted = true;
    List<String> requestPermissions = new ArrayList<String>();
    for (String permission : PERMISSIONS) {
      boolean granted = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
      if (!granted) {
        allGranted = false;
        requestPermissions.add(permission);
      }
    }
    if (allGranted) {
      return true;
    }

    String[] array = new String[requestPermissions.size()];
    requestPermissions.toArray(array);
    requestPermissions(array, requestCode);
    return false;
  }

  /**
   * Joins the first admin group, or asks AddWatchTask to create one with the default name when
   * none exists. For an existing group, groupName holds that group's id, which the task then uses
   * directly as the group id.
   */
  private void addWatchToServer(JSONObject jsonObject) {
    boolean createGroup;
    String groupName = getString(R.string.default_group_name);
    ArrayList<UserInfo> list = UgsDBHelper.getAdminGroups(context);
    if (list.size() > 0) {
      groupName = list.get(0).getId();
      createGroup = false;
    } else {
      createGroup = true;
    }

    AddWatchActivity.AddWatchTask addWatchTask = new AddWatchActivity.AddWatchTask(context, groupName, createGroup);
    addWatchTask.execute(jsonObject);
  }

  /**
   * Sends an in-process broadcast with the tracker id under MessageKeys.watchIdKey;
   * LocalBroadcastManager reaches only receivers registered in this app.
   */
  private void sendTrackerBroadcast(Context context, String action, String trackerId) {
    Intent intent = null;
    intent = new Intent(action)
        .putExtra(MessageKeys.watchIdKey, trackerId);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Runs the three add steps off the main thread and returns the TrackerInfo of the last request
   * made, or null when none was made. onPostExecute acts on its code.
   */
  private class AddWatchTask extends AsyncTask<JSONObject, String, TrackerInfo> {
    WeakReference<Context> contextRef;
    ProgressDialog progressDialog;
    /**
     * Server device id of the new tracker. It is reset to "" in onPreExecute, so it stays empty
     * when no new member is registered in this run.
     */
    String deviceId;
    String groupName;
    boolean createGroup;

    public AddWatchTask(Context context, String groupName, boolean createGroup) {
      this.contextRef = new WeakReference<Context>(context);
      this.createGroup = createGroup;
      this.groupName = groupName;
    }

    @Override
    protected TrackerInfo doInBackground(JSONObject... jsonObjects) {
      TrackerInfo returnInfo = null;
      try {
        Map<String, String> headers = new HashMap<>();
        // Ids filled by steps completed in an earlier run carry over, so a resumed run can still
        // post the final step.
        String groupID = addState == STATE_DONE ? addedGroupID : "", memberID = addedMemberID;
        headers.put("ugs_token", UgsDBHelper.getSupervisorToken(contextRef.get()));

        // Steps fall through so a retry resumes after the last completed step
        switch (addState) {
          case STATE_IDLE:
            String url = ServiceUrls.buildAddWearableUrl(contextRef.get());
            TrackerInfo trackerInfo = null;
            // Create member
            trackerInfo = WebServiceJson.registerWatch(contextRef.get(), macAddress, url, jsonObjects[0]);
            returnInfo = trackerInfo;
            int code = trackerInfo.getCode();
            if (200 == code) {
              memberID = trackerInfo.getId();
              // The member row is stored locally before the photo upload, because the upload needs
              // its m_id.
              ContentValues memberValues = UgsDBHelper.toMemberValues(contextRef.get(), trackerInfo.getData(), trackerInfo.getUgsToken(), null);
              deviceId = trackerInfo.getData().getString("deviceId");
              contextRef.get().getContentResolver().insert(UgsDBProvider.MEMBER_CONTENT_URI, memberValues);
              trackerId = memberValues.getAsString("m_id");
              if (null != imagePath) {
                WebServiceJson.uploadPhoto(contextRef.get(), trackerId, imagePath);
              }
            } else if (409 == code) {
              String syncSupervisorID = UgsDBHelper.getSupervisorId(contextRef.get());
              if (syncSupervisorID.equals(trackerInfo.getParentId())) {
                ContentValues memberValues = UgsDBHelper.toMemberValues(contextRef.get(), trackerInfo.getData(), trackerInfo.getUgsToken(), null);
                contextRef.get().getContentResolver().insert(UgsDBProvider.MEMBER_CONTENT_URI, memberValues);
              }
              return returnInfo;
            } else {
              return returnInfo;
            }
            // Recorded before the next step, so a later run can start at STATE_ADDING.
            addedMemberID = memberID;
            addState = STATE_ADDING;
          case STATE_ADDING:
            TrackerInfo groupInfo = null;
            if (createGroup) {
              JSONObject group = new JSONObject();
              group.put("title", groupName);
              url = ServiceUrls.buildGroupUrl(contextRef.get());
              groupInfo = WebServiceJson.postGroup(contextRef.get(), url, group);
              returnInfo = groupInfo;
              // A newly created group becomes the current group, and the supervisor is recorded as
              // its member.
              if (200 == groupInfo.getCode()) {
                groupID = groupInfo.getId();
                ContentValues groupValues = UgsDBHelper.toGroupValues(contextRef.get(), groupInfo.getData());
                AppPreferences.setCurrentGroupId(contextRef.get(), groupInfo.getData().getString("_id"));
                contextRef.get().getContentResolver().insert(UgsDBProvider.GROUP_CONTENT_URI, groupValues);
                UgsDBHelper.addGroupMember(contextRef.get(), groupID, UgsDBHelper.getSupervisorId(contextRef.get()));
              } else if (409 == groupInfo.getCode()) {
                groupInfo = WebServiceJson.fetchGroups(contextRef.get(), url);
                returnInfo = groupInfo;
                if (200 == groupInfo.getCode()) {
                  JSONObject groupsObject = groupInfo.getData();
                  if (groupsObject.has("groups")) {
                    JSONArray groupsArray = groupsObject.getJSONArray("groups");
                    for (int i = 0; i < groupsArray.length(); i++) {
                      JSONObject groupObj = groupsArray.getJSONObject(i);
                      ContentValues values = UgsDBHelper.toGroupValues(contextRef.get(), groupObj);
                      if (groupName.equals(values.get("group_name"))) {
                        groupID = values.get("group_id").toString();
                      }
                      contextRef.get().getContentResolver().insert(UgsDBProvider.GROUP_CONTENT_URI, values);
                      UgsDBHelper.addGroupMember(contextRef.get(), groupID, UgsDBHelper.getSupervisorId(contextRef.get()));
                    }
                  }
                } else {
                  return returnInfo;
                }
              } else {
                return returnInfo;
              }
            } else {
              // Without createGroup, groupName already holds the id of an existing admin group.
              groupID = groupName;
            }
            // Saved so that a run starting at STATE_DONE can reuse the group id.
            addedGroupID = groupID;
            addState = STATE_DONE;
          case STATE_DONE:
            // Both ids must be non-blank to post the member id to the group's user URL. If either
            // is blank after a request was made, the result is turned into a 500 so onPostExecute
            // shows an error.
            if (!CommonUtils.isBlank(memberID) && !CommonUtils.isBlank(groupID)) {
              JSONObject member = new JSONObject();
              member.put("_id", memberID);
              url = ServiceUrls.buildGroupUserUrl(contextRef.get(), groupID);
              groupInfo = WebServiceJson.postMessage(contextRef.get(), url, member);
              returnInfo = groupInfo;
              if (200 == groupInfo.getCode()) {
                UgsDBHelper.addGroupMember(contextRef.get(), groupID, memberID);
              } else {
                return returnInfo;
              }
            } else if (returnInfo != null) {
              returnInfo.setCode(500);
              return returnInfo;
            }
        }
      } catch (JSONException e) {
        // Any of these exceptions ends the run with the last result assigned to returnInfo, while
        // addState still marks the last finished step.
        e.printStackTrace();
      } catch (NullPointerException e) {
        e.printStackTrace();
      } catch (IndexOutOfBoundsException e) {
        TrackerLog.error(TAG, " No service list");
      }

      return returnInfo;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // The dialog is not cancelable, so the form stays blocked until onPostExecute dismisses it.
      progressDialog = new ProgressDialog(contextRef.get(), R.style.AlertDialog);
      progressDialog.setMessage(getString(R.string.add_device_text));
      progressDialog.setCancelable(false);
      progressDialog.show();
      deviceId = "";
    }

    @Override
    protected void onPostExecute(TrackerInfo trackerInfo) {
      super.onPostExecute(trackerInfo);
      Context context = contextRef.get();
      // The activity may already be gone; in that case nothing is shown.
      if (context == null) {
        return;
      }
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      if (trackerInfo != null) {
        int code = trackerInfo.getCode();
        int num = trackerInfo.getSubCode();
        trackerInfo.getData();
        // On success the form closes, the app status records a successful add, and listeners
        // receive the local tracker id through the addTracker broadcast.
        if (200 == code) {
          new AnalyticsLogger()
              .logClickEvent(context, "addWatch", "FromWatchlist");
          Intent intent = new Intent(getApplicationContext(), AddWatchSuccessActivity.class);
          intent.setAction("ADD_WATCH_SUCCESS");
          // AddWatchSuccessActivity reads both extras: the server deviceId and the name typed in
          // the form.
          intent.putExtra("wearableId", deviceId);
          intent.putExtra("wearableName", childNameInput.getText().toString());
          startActivity(intent);
          finish();
          AppPreferences.setAppStatus(context,
              AppPreferences.AppState.STATE_ADD_WATCH_SUCCESS.ordinal());
          sendTrackerBroadcast(context, "addTracker", trackerId);
        } else if (409 == code) {
          String syncSupervisorID = UgsDBHelper.getSupervisorId(contextRef.get());
          // A 409 for the same supervisor account gets its own message; every other code is mapped
          // through the "add_watch_error_" keys by code and sub-code.
          if (syncSupervisorID.equals(trackerInfo.getParentId())) {
            Snackbar
                .make(findViewById(R.id.CoordinatorLayout),
                    getString(R.string.msg_multi_device_added_same_acc), Snackbar.LENGTH_LONG).show();
          } else {
            showSnackbar(CommonUtils.getErrorMessage(AddWatchActivity.this.context,
                "add_watch_error_", code, num), 0);
          }
        } else {
          showSnackbar(CommonUtils.getErrorMessage(AddWatchActivity.this.context,
              "add_watch_error_", code, num), 0);
        }
        // Any answer from the server resets the steps, so the next tap starts again with
        // registration. Only a null result keeps addState for a resumed run.
        addState = STATE_IDLE;
      } else {
        // A null result means no request completed, so only a generic failure toast is shown.
        showToast(getString(R.string.add_device_failed_text));
      }
    }
  }

  /**
   * Syncs the supervisor's group trackers from the server and broadcasts each added or removed id,
   * then continues the add through addWatchToServer.
   */
  private class TrackerSyncTask extends AsyncTask<Void, Void, Void> {
    WeakReference<Context> contextRef;
    ProgressDialog progressDialog = null;
    JSONObject object;

    private TrackerSyncTask(Context context, JSONObject object) {
      this.contextRef = new WeakReference<Context>(context);
      this.object = object;
    }

    @Override
    protected Void doInBackground(Void... params) {
      List<String> idsList = null;
      if (contextRef.get() != null) {
        // The map holds id lists under "addTracker" and "removeTracker". Each id goes out as its
        // own broadcast, with that key as the action.
        HashMap<String, List<String>> hashMap = WebServiceJson.syncGroupTrackers(contextRef.get());
        if (hashMap != null) {
          idsList = hashMap.get("addTracker");
          if (null != idsList && idsList.size() > 0) {
            for (String id : idsList) {
              sendTrackerBroadcast(contextRef.get(), "addTracker", id);
            }
          }
          idsList = hashMap.get("removeTracker");
          if (null != idsList && idsList.size() > 0) {
            for (String id : idsList) {
              sendTrackerBroadcast(contextRef.get(), "removeTracker", id);
            }
          }
        }
      }
      return null;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(contextRef.get(), R.style.AlertDialog);
      progressDialog.setMessage(getString(R.string.add_device_text));
      progressDialog.setCancelable(false);
      progressDialog.show();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      if (contextRef.get() == null) {
        return;
      }
      // The add continues only if the progress dialog is still showing when the sync ends.
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.cancel();
        addWatchToServer(object);
      }
    }
  }

  /**
   * Shows msg in this screen's CoordinatorLayout, passing duration through to
   * CommonUtils.showSnackbar.
   */
  private void showSnackbar(String msg, int duration) {
    CommonUtils.showSnackbar(context, duration, findViewById(R.id.CoordinatorLayout), msg);
  }
}

/*
 * Shows a success screen after a tracker is added, then offers to copy settings from an existing
 * tracker to the new one. onCreate reads the action, wearableId and wearableName from the intent
 * and builds the import dialog. For ADD_WATCH_SUCCESS it also queues message 1 to mHandler after
 * two seconds. showNextTracker fills the dialog with the tracker to copy from, or opens
 * TrackerViewActivity when at most one watch is stored. AddWatchSuccessTask sends the source
 * tracker's location-publishing settings and safe zones as the new device's desired settings and
 * saves the returned config. It reports to mHandler through messages 2 and 3.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;
import app.core.wearable.device.model.UserInfo;
import app.mqtt.DeviceInfo;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.safezone.SafeZone;
import com.welrerio.bwcompanion.tracker.utils.CircularBorderImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddWatchSuccessActivity extends AppCompatActivity {
  TextView successInfoText;
  TextView waitText;
  TextView importMessageText;
  TextView childNameText;
  ImageView loginImage;
  ImageView downloadImage;
  ImageView downloadImageView;
  ImageView failImage;
  Button importWatchButton;
  Button importSkipButton;
  Button importRetryButton;
  ProgressBar updateProgress;
  /**
   * Receives messages 1, 2 and 3 posted by this screen. It is built in the constructor, so it
   * exists before onCreate posts to it.
   */
  Handler mHandler;
  private Dialog dialog;
  private CircularBorderImageView profileImage;
  Context context;
  /**
   * Server device id of the new tracker, passed in by AddWatchActivity and used as the target of
   * the settings update.
   */
  String wearableId;
  String childName;
  private String wearableName;
  /**
   * Progress text naming the source child and the new wearable, built in showNextTracker.
   */
  String importProgressMessage;
  private String action;
  private Resources resources;

  public AddWatchSuccessActivity() {
    mHandler = new AddWatchSuccessHandler(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.success_flash);
    context = this;
    resources = getResources();
    successInfoText = (TextView) findViewById(R.id.success_login_info_text);
    loginImage = (ImageView) findViewById(R.id.login_image);
    action = getIntent().getAction();
    wearableName = getIntent().getStringExtra("wearableName");
    initDialog();

    if ("ADD_WATCH_SUCCESS".equals(action)) {
      // The add_watch_error_ string for code 200, sub-code 0, serves as the success text here.
      successInfoText.setText(getString(R.string.add_watch_error_200_0));
      wearableId = getIntent().getStringExtra("wearableId");
      // Message 1 is handled two seconds later, so the success text stays on screen first.
      mHandler.sendEmptyMessageDelayed(1, 2000);
    }
  }

  /**
   * Builds the untitled, non-cancelable import dialog with a transparent window, so only its
   * layout shows. The three buttons get their listeners here. The dialog is shown only from
   * showNextTracker.
   */
  private void initDialog() {
    dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(false);
    dialog.setContentView(R.layout.import_contact_dialog);
    ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
    dialog.getWindow().setBackgroundDrawable(back);

    importMessageText = (TextView) dialog.findViewById(R.id.import_message);
    childNameText = (TextView) dialog.findViewById(R.id.child_name);
    downloadImage = (ImageView) dialog.findViewById(R.id.profile_image);
    downloadImageView = (ImageView) dialog.findViewById(R.id.download_image);
    updateProgress = (ProgressBar) dialog.findViewById(R.id.update_progress);
    failImage = (ImageView) dialog.findViewById(R.id.fail_image);
    waitText = (TextView) dialog.findViewById(R.id.wait_text);
    importWatchButton = (Button) dialog.findViewById(R.id.import_watch);
    importRetryButton = (Button) dialog.findViewById(R.id.import_retry);
    importSkipButton = (Button) dialog.findViewById(R.id.import_skip);
    importSkipButton.setOnClickListener(new AddWatchSuccessClickListener(this));
    importRetryButton.setOnClickListener(new AddWatchSuccessStartClickListener(this));
    importWatchButton.setOnClickListener(new AddWatchSuccessRetryClickListener(this));
  }

  /**
   * Besides returning the connection state, shows a no-internet snackbar when offline, so callers
   * need no message of their own.
   */
  final boolean isNetworkAvailable() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(
        Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    boolean isConnected = activeNetwork != null &&
        activeNetwork.isConnected();
    if (!isConnected) {
      Snackbar
          .make(findViewById(R.id.success_coordinatorLayout),
              getString(R.string.no_internet), Snackbar.LENGTH_LONG).show();
    }
    return isConnected;
  }

  /**
   * Finishes this screen after starting the tracker view, so the back button does not return here.
   */
  final void openTrackerView() {
    Intent intent = new Intent(this, TrackerViewActivity.class);
    startActivity(intent);
    finish();
  }

  /**
   * Chooses a stored watch other than deviceId as the source: the first one, or the last one when
   * the first is the new device. For example, with watches a, b, c and deviceId "a", c is used;
   * with deviceId "c", a is used.
   */
  final void showNextTracker(String deviceId) {
    ArrayList<UserInfo> list = UgsDBHelper.getWatches(context);
    if (list.size() > 1) {
      UserInfo child = list.get(0);
      if (child.getDeviceid().equals(deviceId) && list.size() > 1) {
        child = list.get(list.size()-1);
      }
      childName = child.getName();
      importMessageText.setText(getString(R.string.import_message, childName));
      importProgressMessage = getString(R.string.import_progress_message, childName,wearableName);
      String imageUri = child.getPhotoUrl();
      profileImage = (CircularBorderImageView) dialog.findViewById(R.id.profile_image);
      childNameText.setText(childName);
      // The photo is loaded with a circle crop and given a border only when the watch has a photo
      // URL.
      if (!TextUtils.isEmpty(imageUri)) {
        RequestBuilder<Drawable> requestManager = Glide.with(context).load(Uri.parse(imageUri));
        requestManager.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
        requestManager.into(profileImage);
        profileImage.setBorderColor(Color.rgb(115,85,181));
        profileImage.setBorderWidth(10);
      }
      dialog.show();
    } else {
      openTrackerView();
    }
  }

  /**
   * Copies location settings and safe zones from another stored watch to the device deviceId in a
   * single settings update.
   */
  class AddWatchSuccessTask extends AsyncTask<Void, Void, TrackerInfo> {
    JSONObject body;
    String deviceId;
    WeakReference<Context> contextRef;

    public AddWatchSuccessTask(Context context, String deviceId) {
      this.contextRef = new WeakReference<Context>(context);
      this.deviceId = deviceId;
    }

    @Override
    protected TrackerInfo doInBackground(Void... params) {
      TrackerInfo trackerInfo = null;
      // Copy the location settings and safe zones of an existing tracker to the new one
      ArrayList<UserInfo> list = UgsDBHelper.getWatches(context);
      // Uses the same source choice as showNextTracker; list.get(0) needs at least one stored
      // watch.
      UserInfo child = list.get(0);
      if (child.getDeviceid().equals(deviceId) && list.size() > 1) {
        child = list.get(list.size()-1);
      }
      String childDeviceId = child.getDeviceid();
      // Both are read from the local database, keyed by the source device id.
      DeviceInfo deviceInfo = UgsDBHelper.getDeviceConfig(context,childDeviceId);
      ArrayList<SafeZone> safeZones = UgsDBHelper.getSafeZones(context,childDeviceId);

      try {
        JSONArray safezones = new JSONArray();
        // Each safe zone becomes an object with lat, lng, radius, type, title and address.
        for (int i = 0; i < safeZones.size(); i++) {
          JSONObject safezoneInfo = new JSONObject();
          safezoneInfo.put("lat",safeZones.get(i).getLatitude());
          safezoneInfo.put("lng",safeZones.get(i).getLongitude());
          safezoneInfo.put("radius",safeZones.get(i).getRadius());
          safezoneInfo.put("type",safeZones.get(i).getType());
          safezoneInfo.put("title",safeZones.get(i).getName());
          safezoneInfo.put("address",safeZones.get(i).getAddress());
          safezones.put(safezoneInfo);
        }
        // The settings go under "desired", e.g.
        // {"desired":{"locPubInt":..,"locPubStart":..,"locPubEnd":..,"locPubDays":..,"safezones":[..]}}.
        JSONObject desired = new JSONObject();
        desired.put("locPubInt",deviceInfo.getLocPubInt());
        desired.put("locPubStart",deviceInfo.getLocPubStart());
        desired.put("locPubEnd",deviceInfo.getLocPubEnd());
        desired.put("locPubDays",deviceInfo.getLocPubDays());
        desired.put("safezones",safezones);
        body = new JSONObject();
        body.put("desired",desired);

        // No request is sent when the activity is gone, which leaves trackerInfo null.
        if (contextRef.get() != null) {
          String updateUrl = ServiceUrls.buildDeviceSettingsUrl(contextRef.get(), deviceId);
          trackerInfo = WebServiceJson.updateResource(contextRef.get(), updateUrl, body);
        }

        // On 200 the response is parsed as the device shadow and stored as the new device's
        // config.
        if (trackerInfo != null && 200 == trackerInfo.getCode()) {
          JSONObject jsonObject = trackerInfo.getData();
          DeviceInfo deviceConfig = WebServiceJson.parseShadow(contextRef.get(), deviceId, jsonObject);
          UgsDBHelper.saveDeviceConfig(contextRef.get(), deviceConfig);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (Exception e) {
        // Any other failure is printed, and the task returns whatever trackerInfo holds.
        e.printStackTrace();
      }

      return trackerInfo;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Message 2 is posted at once, before the background work starts.
      mHandler.sendEmptyMessageDelayed(2,0);
    }

    @Override
    protected void onPostExecute(TrackerInfo trackerInfo) {
      super.onPostExecute(trackerInfo);
      if (contextRef.get() == null) {
        return;
      }
      // Success opens the tracker view; a null result or any other code posts message 3.
      if (trackerInfo != null && 200 == trackerInfo.getCode()) {
        AddWatchSuccessActivity.this.openTrackerView();
      } else {
        mHandler.sendEmptyMessageDelayed(3,0);
      }
    }
  }
}

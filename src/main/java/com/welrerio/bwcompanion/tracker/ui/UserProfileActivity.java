/*
 * Shows and edits the stored "supervisor" profile: onCreate reads the member from UgsDBHelper,
 * fills the fields, and refreshes from the server with ProfileLoadTask when online. Edits to name
 * or phone and a newly picked photo are compared against the stored member to decide whether the
 * update button is enabled, and that enabled state also decides whether back asks for
 * confirmation. Picking a photo first needs camera and storage permissions, then goes through the
 * cropper's picker and onActivityResult. Submitting validates the fields and runs
 * ProfileUpdateTask, which uploads the photo, sends the profile JSON and, on code 200, broadcasts
 * "updateUserDetails" and closes the screen.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.ImageUtils;
import com.welrerio.bwcompanion.tracker.utils.PermissionUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;
import com.theartofdev.edmodo.cropper.CropImage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.core.wearable.device.model.SyncManager;
import app.core.wearable.device.model.UserInfo;
import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;
import app.core.wearable.device.state.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own focus listener and text watcher for the name and phone fields; bindViews
 * registers it on both.
 */
public class UserProfileActivity extends AppCompatActivity implements View.OnFocusChangeListener, TextWatcher {

    private final String TAG = UserProfileActivity.class.getSimpleName();
    /**
     * Requested together before the image picker opens; both must be granted for the picker to
     * start.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Baseline for change detection: refreshUpdateButton compares the edited name and phone
     * against this member, and ProfileLoadTask replaces it after a successful download.
     */
    private UserInfo supervisor;
    /**
     * Kept so updateProfileData can skip a tap while an update is RUNNING; an AsyncTask instance
     * runs only once, so each accepted tap replaces it with a new one.
     */
    private ProfileUpdateTask updateTask;
    private Context context;
    private Resources resources;
    private Drawable nameDisabledIcon, nameEnabledIcon;
    private Drawable mobileDisabledIcon, mobileEnabledIcon;
    private Drawable enabledBackground, disabledBackground;
    private EditText nameEditText, phoneEditText, emailEditText;
    private String savedName, savedPhone, savedDetail, savedEmail;
    private ImageView profileImage;
    /**
     * Path of the last successfully picked image; once set, every later update uploads it before
     * sending the profile data.
     */
    private String imagePath;
    /**
     * Set when a picked image loads, making refreshUpdateButton enable the button even if name and
     * phone are unchanged.
     */
    private boolean imageChanged = false;
    private AlertDialog alertDialog;

    /**
     * Its enabled state doubles as the unsaved-changes flag that onBackPressed reads.
     */
    Button updateButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        context = this;
        resources = context.getResources();

        setupToolbar();

        // Must be loaded before populateProfile and the server refresh, which both read it; its id
        // keys the download below.
        supervisor = UgsDBHelper.getMember(context, "supervisor");
        // Created up front so updateProfileData can check its status before any update has run; a
        // task that never ran reports PENDING, not RUNNING.
        updateTask = new ProfileUpdateTask(context);

        // Views must be bound before populateProfile writes into them.
        bindViews();

        loadDrawables();

        populateProfile();

        // Offline, the locally stored profile stays on screen and only a snackbar is shown.
        if (CommonUtils.isNetworkConnected(context)) {
            new ProfileLoadTask(context, supervisor.getId()).execute();
        } else {
            showSnackbar(getString(R.string.no_internet));
        }

    }


    /**
     * Copies the supervisor's name, phone and email into the fields and loads the photo URL with
     * Glide; it runs at start, after a failed update to revert edits, and after a successful
     * download.
     */
    private void populateProfile() {

        if (supervisor != null) {

            savedName = supervisor.getName();
            savedPhone = supervisor.getPhone();
            savedEmail = supervisor.getEmail();
            savedDetail = supervisor.getToken();

            nameEditText.setText(savedName);
            nameEditText.requestFocus();
            // Puts the cursor after the last character, e.g. a saved name "Ana" gets selection 3.
            nameEditText.setSelection(savedName.length());

            phoneEditText.setText(savedPhone);
            emailEditText.setText(savedEmail);
        }

        if (!TextUtils.isEmpty(supervisor.getPhotoUrl())) {
            RequestBuilder<Drawable> request = Glide.with(context).load(Uri.parse(supervisor.getPhotoUrl()));
            // The placeholder is whatever the view shows now, so the current photo stays visible
            // until the loaded one arrives as a circle crop.
            request.apply(new RequestOptions().circleCrop()
                    .placeholder(profileImage.getDrawable()));
            request.into(profileImage);
        }
    }

    /**
     * Sprint builds skip the custom toolbar, so no up navigation is wired there; otherwise
     * UserProfileNavListener handles the navigation icon.
     */
    private void setupToolbar() {

        if (getResources().getBoolean(R.bool.isSprintBuild)) return;

        Toolbar toolbar = findViewById(R.id.user_profile_toolbar);
        toolbar.setTitle(getString(R.string.user_profile));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new UserProfileNavListener(this));

    }

    /**
     * Asks before leaving with unsaved edits; OK goes to UserProfileCloseListener, and Cancel has
     * no listener, so it just dismisses the dialog.
     */
    final void showDiscardDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.discard_alert_message))
                .setPositiveButton(getString(R.string.ok), new UserProfileCloseListener(this))
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // Only focus gains matter: both fields are first reset to the inactive look, then the
        // focused one gets its enabled icon and background, so only one field appears active.
        if (hasFocus) {

            resetFieldStyles();
            switch (v.getId()) {

                case R.id.name_editText:
                    nameEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(nameEnabledIcon, null, null, null);
                    nameEditText.setBackground(enabledBackground);
                    break;

                case R.id.phone_editText:
                    phoneEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(mobileEnabledIcon, null, null, null);
                    phoneEditText.setBackground(enabledBackground);
                    break;

            }
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Fires for edits in either the name or phone field, so the button state follows every
     * keystroke.
     */
    @Override
    public void afterTextChanged(Editable s) {
        refreshUpdateButton();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes through ImageUtils.handleCropResult, which yields an intent whose
        // "imagePath" and "isCropped" extras are read below.
        final Intent result = ImageUtils.handleCropResult(context, requestCode, resultCode, data);
        String pickedPath = result.getStringExtra("imagePath");

        // A result without a path, e.g. a cancelled pick, keeps any photo picked earlier.
        if (!TextUtils.isEmpty(pickedPath)) {
            imagePath = pickedPath;
            boolean isCropped = result.getBooleanExtra("isCropped", false);

            // A null bitmap leaves the shown image, imageChanged and the button untouched.
            Bitmap profileBitmap = ImageUtils.loadScaledBitmap(imagePath, isCropped);
            if (profileBitmap != null) {
                profileImage.setImageBitmap(profileBitmap);
                imageChanged = true;
                refreshUpdateButton();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied permission ends the flow without a message; only a full grant opens the
        // picker.
        if (!PermissionUtils.allPermissionsGranted(permissions, grantResults)) {
            return;
        }

        startImageCrop();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a still-showing dialog when the activity pauses.
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.cancel();
    }


    @Override
    public void onBackPressed() {
        // An enabled button means name, phone or image differ from the stored profile, so leaving
        // asks for confirmation first.
        if (updateButton.isEnabled()) {
            showDiscardDialog();
        } else {
            finish();
        }
    }


    public void onChangeProfileImageClick(View view) {

        // On API 23 and later the picker opens at once only if both permissions are already held;
        // otherwise the request's answer arrives in onRequestPermissionsResult, which opens it.
        // Earlier versions grant permissions at install, so the picker opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestPermissionsIfNeeded(PERMISSIONS, 2011)) {
                startImageCrop();
            }
        } else {
            startImageCrop();
        }
    }


    /**
     * Validates both fields, then sends name, phone and the supervisor id as JSON; both checks run
     * before returning, so each invalid field shows its own error at the same time.
     */
    public void updateProfileData(View view) {

        String nameText = nameEditText.getText().toString();
        String phoneText = phoneEditText.getText().toString();
        // Stays true only while every check passes; any failed check clears it.
        boolean error = true;

        if (TextUtils.isEmpty(nameText)) {
            nameEditText.setError(getString(R.string.error_empty));
            error = false;
        }

        if (TextUtils.isEmpty(phoneText)) {
            phoneEditText.setError(getString(R.string.error_empty));
            error = false;
        } else if (!CommonUtils.isValidPhoneNumber(phoneText)) {
            phoneEditText.setError(getString(R.string.error_mobile));
            error = false;
        }

        if (!error)
            return;

        if (CommonUtils.isNetworkConnected(context)) {
            try {

                JSONObject data = new JSONObject();
                data.put("name", nameText);
                data.put("_id", supervisor.getId());
                data.put("phone", phoneText);

                // A tap while an update is RUNNING is ignored instead of starting a parallel
                // request.
                if (updateTask.getStatus() != AsyncTask.Status.RUNNING) {
                    updateTask = new ProfileUpdateTask(context);
                    updateTask.execute(data);
                }

            } catch (JSONException je) {
                je.printStackTrace();
            }
        } else {
            showSnackbar(getString(R.string.no_internet));
        }
    }


    private void disableUpdateButton() {

        // Sprint builds dim the button to alpha 0.4; other builds swap in the disabled shape and
        // text color. Either way setEnabled(false) is what onBackPressed reads.
        if (getResources().getBoolean(R.bool.isSprintBuild)) {
            updateButton.setAlpha(0.4f);
        } else {
            updateButton.setBackgroundResource(R.drawable.buttonshape_disabled);
            updateButton.setTextColor(resources.getColor(R.color.view_disabled_text_color));
        }

        updateButton.setEnabled(false);
    }


    private void enableUpdateButton() {

        // Mirror of disableUpdateButton: full alpha on Sprint builds, the normal shape and white
        // text otherwise, then enabled.
        if (getResources().getBoolean(R.bool.isSprintBuild)) {
            updateButton.setAlpha(1f);
        } else {
            updateButton.setBackgroundResource(R.drawable.buttonshape);
            updateButton.setTextColor(resources.getColor(R.color.font_color_white));
        }

        updateButton.setEnabled(true);
    }


    private void startImageCrop() {
        // Opens the cropper library's image picker; its result comes back through
        // onActivityResult.
        CropImage.startPickImageActivity(this);
    }


    private void loadDrawables() {

        // The icons are resolved against the activity theme; the two backgrounds below use the
        // overload without a theme.
        nameEnabledIcon = resources.getDrawable(R.drawable.ic_ugs_name_enable, context.getTheme());
        nameDisabledIcon = resources.getDrawable(R.drawable.ic_ugs_name_disable, context.getTheme());
        mobileEnabledIcon = resources.getDrawable(R.drawable.ic_ugs_mobile_enable, context.getTheme());
        mobileDisabledIcon = resources.getDrawable(R.drawable.ic_ugs_mobile_disable, context.getTheme());
        disabledBackground = resources.getDrawable(R.drawable.edittext_disabled_shape);
        enabledBackground = resources.getDrawable(R.drawable.edittext_enabled_shape);
    }


    private void bindViews() {

        // Only name and phone get focus and text listeners; email is filled in but not watched, so
        // editing it never changes the button.
        profileImage = findViewById(R.id.profile_image);

        emailEditText = findViewById(R.id.email_editText);
        nameEditText = findViewById(R.id.name_editText);
        nameEditText.setOnFocusChangeListener(this);
        nameEditText.addTextChangedListener(this);

        phoneEditText = findViewById(R.id.phone_editText);
        phoneEditText.setOnFocusChangeListener(this);
        phoneEditText.addTextChangedListener(this);
        updateButton = findViewById(R.id.update_profile_button);
    }


    public void resetFieldStyles() {

        // Null checks let it run safely before bindViews; both editable fields get the inactive
        // background and disabled icons.
        if (nameEditText != null) {
            nameEditText.setBackground(disabledBackground);
            nameEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(nameDisabledIcon, null, null, null);
        }

        if (phoneEditText != null) {
            phoneEditText.setBackground(disabledBackground);
            phoneEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(mobileDisabledIcon, null, null, null);
        }

    }

    // The update button is only enabled when name, phone or image differ from the stored profile
    private void refreshUpdateButton() {
        // The comparison ignores case, so changing "ana" to "Ana" alone leaves the button
        // disabled, while a changed image enables it regardless of the text.
        String updatedPhone = phoneEditText.getText().toString();

        if (nameEditText.getText().toString().equalsIgnoreCase(supervisor.getName()) &&
                updatedPhone.equalsIgnoreCase(supervisor.getPhone()) && !imageChanged) {
            disableUpdateButton();
        } else {
            enableUpdateButton();
        }
    }


    /**
     * Returns true only when every permission is already granted; otherwise it requests just the
     * missing ones under requestCode and returns false, leaving the follow-up to
     * onRequestPermissionsResult. E.g. with camera granted but storage not, only
     * READ_EXTERNAL_STORAGE is requested.
     */
    private boolean requestPermissionsIfNeeded(String[] permissions, int requestCode) {
        boolean granted = true;
        List<String> missingPermissions = new ArrayList<>();
        for (String perm : permissions) {
            boolean permGranted = (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
            if (!permGranted) {
                granted = false;
                missingPermissions.add(perm);
            }
        }
        if (!granted) {
            String[] str = new String[missingPermissions.size()];
            missingPermissions.toArray(str);
            requestPermissions(str, requestCode);
            return false;
        }
        return true;
    }


    private void showSnackbar(String message) {
        // Anchored to the view with id CoordinatorLayout and shown for LENGTH_LONG.
        Snackbar snack = Snackbar.make(findViewById(R.id.CoordinatorLayout), message, Snackbar.LENGTH_LONG);
        snack.show();
    }

    /**
     * Uploads the picked photo, if any, then posts the profile JSON; on success it broadcasts
     * "updateUserDetails" and closes the activity, otherwise it restores the stored values and
     * reports the failure.
     */
    private class ProfileUpdateTask extends AsyncTask<JSONObject, String, TrackerInfo> {
        /**
         * Weak reference to the context; if it has been cleared, onPostExecute returns without
         * touching the UI.
         */
        WeakReference<Context> contextRef;
        ProgressDialog progressDialog;

        private ProfileUpdateTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }


        @Override
        protected TrackerInfo doInBackground(JSONObject... profileData) {
            TrackerInfo result = null;
            try {
                String supervisorId = supervisor.getId();
                String url = ServiceUrls.buildUserSecureUrl(contextRef.get(), supervisorId);
                // imagePath is the activity field, so a photo picked at any point before this
                // update is uploaded with it.
                if (imagePath != null)
                    WebServiceJson.uploadPhoto(contextRef.get(), supervisorId, imagePath);
                // Only the first JSON argument is used; updateProfileData passes exactly one.
                result = WebServiceJson.updateUserProfile(contextRef.get(), url, profileData[0]);

            } catch (NullPointerException ne) {
                ne.printStackTrace();
            } catch (IndexOutOfBoundsException ex) {
                result = null;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(progressDialog==null) {
                progressDialog = new ProgressDialog(contextRef.get());
                progressDialog.setMessage(getString(R.string.updating_profile_text));
                // Not cancelable, so the user waits until the request finishes.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(TrackerInfo result) {
            super.onPostExecute(result);
            Context context = contextRef.get();
            if(context==null) return;
            if(progressDialog!=null && progressDialog.isShowing())
                progressDialog.dismiss();

            // Success needs both a result and code 200; any other code, or null from a caught
            // exception, takes the failure branch.
            if (result != null && result.getCode() == 200) {

                Intent intent = new Intent("updateUserDetails");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                finish();

            } else {
                // Refilling from supervisor discards the edits, and refreshUpdateButton then
                // disables the button unless imageChanged is set.
                populateProfile();
                refreshUpdateButton();
                showSnackbar(getString(R.string.profile_update_failed));
            }
        }

    }


    /**
     * Downloads the user's data with the stored token; on success it broadcasts
     * "updateUserDetails", re-reads the supervisor from UgsDBHelper and refills the fields.
     */
    private class ProfileLoadTask extends AsyncTask<Void, String, Boolean> {

        WeakReference<Context> contextRef;
        String userId;
        ProgressDialog progressDialog;

        public ProfileLoadTask(Context mContext, String id) {
            contextRef = new WeakReference<>(mContext);
            userId = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(progressDialog==null) {
                progressDialog = new ProgressDialog(contextRef.get());
                progressDialog.setMessage(getString(R.string.text_loading));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result;
            result = SyncManager.getInstance().downloadUserData(contextRef.get(),
                    AppPreferences.getCurrentUsrToken(contextRef.get()),
                    userId);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Returns before touching dialogs or views if the context is gone.
            if (contextRef.get() == null) return;

            if(progressDialog!=null && progressDialog.isShowing())
                progressDialog.dismiss();

            // A false result leaves the locally stored values on screen without any message.
            if (result) {
                Intent intent = new Intent("updateUserDetails");
                LocalBroadcastManager.getInstance(contextRef.get()).sendBroadcast(intent);
                supervisor = UgsDBHelper.getMember(context, "supervisor");
                populateProfile();
            }
        }

    }
}

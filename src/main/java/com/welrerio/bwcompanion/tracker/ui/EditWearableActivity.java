/*
 * Lets the user edit one wearable's name, nickname, phone and photo, then sends the changes to the
 * server. onCreate binds the views, loads the field icons and fills the fields from the local
 * database record chosen by the "wearableId" extra. Each text change and each photo pick reruns
 * updateSaveButtonState, which enables Save only when something differs from that record. Picking
 * a photo goes through a runtime permission check, the image picker and onActivityResult, which
 * set imagePath and imageChanged. saveWearable validates the fields and hands a JSON body to
 * SaveWearableTask, which uploads the photo and puts the user info in the background, then updates
 * the database, forgets the device on 403, or reloads the fields on error.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrerio.bwcompanion.tracker.db.UgsDBHelper;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.ImageUtils;
import com.welrerio.bwcompanion.tracker.utils.PermissionUtils;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.sprint.watchmego.R;

import app.connection.DeviceForgetter;
import app.connection.MessageKeys;
import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;
import app.core.wearable.device.model.UserInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EditWearableActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnFocusChangeListener, TextWatcher {
    private Bundle extras;
    private String wearableId = null;
    private Context context;
    private final String TAG = EditWearableActivity.class.getSimpleName();
    private Bitmap profileBitmap;
    private String imagePath;
    private EditText nameEdit, nickNameEdit;
    private TextView phoneView;
    private Drawable disabledNameIcon, enabledNameIcon;
    private Drawable disabledPhoneIcon, enabledPhoneIcon;
    private Drawable enabledFieldShape, disabledFieldShape;
    private ImageView profileImage;
    private Button updateButton;
    private UserInfo wearable;
    private UserInfo supervisor;
    private boolean imageChanged = false;
    private Resources resources;
    private SaveWearableTask saveTask;
    /**
     * Runtime permissions checked before the picker opens; only the ones not yet granted are
     * requested.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_wearables);
        extras = getIntent().getExtras();
        context = this;
        resources = context.getResources();
        // Placeholder task that is never executed, so its status is PENDING and the RUNNING check
        // in saveWearable does not block the first save.
        saveTask = new SaveWearableTask(context, null, null);
        bindViews();
        loadDrawables();
        // Needs both the bound views and the loaded drawables, so it must follow bindViews and
        // loadDrawables.
        refreshFieldBackgrounds();
        // Runs last because setting the field text fires afterTextChanged, which reads all three
        // views and the button.
        loadWearableData();
    }

    private void loadWearableData() {
        if (extras != null) {
            wearableId = extras.get("wearableId").toString();
        }
        // wearable must be assigned before the setText calls below, since each one triggers
        // updateSaveButtonState, which compares the fields against it.
        this.wearable = UgsDBHelper.getMember(context, wearableId);
        supervisor = UgsDBHelper.getMember(context, "supervisor");
        TrackerLog.info(TAG, "initData: " + this.wearable);
        if (wearable != null) {
            nameEdit.setText(wearable.getName());
            phoneView.setText(this.wearable.getPhone());
            nickNameEdit.setText(this.wearable.getParentNickName());
            RequestBuilder<Drawable> thumbnailRequest =
                    Glide.with(context)
                            .load(this.wearable.getPhotoUrl());
            // The image currently shown is the placeholder, so when the fields are reloaded after
            // a failed save the last picked photo stays visible until the stored one loads; a
            // failed load shows the default watch icon.
            thumbnailRequest.apply(new RequestOptions()
                    .circleCrop()
                    .error(R.drawable.ic_default_watch)
                    .placeholder(profileImage.getDrawable()));

            thumbnailRequest.into(profileImage);

            nameEdit.requestFocus();
        }
    }

    /**
     * Loads required drawables in initialization.
     */
    private void loadDrawables() {
        disabledNameIcon = resources.getDrawable(R.drawable.ic_ugs_name_disable, context.getTheme());
        enabledNameIcon = resources.getDrawable(R.drawable.ic_ugs_name_enable, context.getTheme());
        disabledPhoneIcon = resources.getDrawable(R.drawable.ic_ugs_mobile_disable, context.getTheme());
        enabledPhoneIcon = resources.getDrawable(R.drawable.ic_ugs_mobile_enable, context.getTheme());
        disabledFieldShape = resources.getDrawable(R.drawable.edittext_disabled_shape);
        enabledFieldShape = resources.getDrawable(R.drawable.edittext_enabled_shape);
    }

    /**
     * Binds required views in initialization.
     */
    private void bindViews() {
        profileImage = findViewById(R.id.wearable_profile_image);
        updateButton = findViewById(R.id.update_wearable_info_btn);
        updateButton.setEnabled(false);
        updateButton.setOnClickListener(this);
        profileImage.setOnClickListener(this);
        nameEdit = findViewById(R.id.edit_wearable_name);
        nickNameEdit = findViewById(R.id.nick_name);
        phoneView = findViewById(R.id.edit_wearable_phone_number);
        nameEdit.addTextChangedListener(this);
        nickNameEdit.addTextChangedListener(this);
        phoneView.addTextChangedListener(this);
        phoneView.setOnFocusChangeListener(this);
        nameEdit.setOnFocusChangeListener(this);
        nickNameEdit.setOnFocusChangeListener(this);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.wearable_profile_image:
            case R.id.profile_image_border:
                pickImage();
                break;
            case R.id.update_wearable_info_btn:
                saveWearable();
                break;
        }
    }

    /**
     * Returns true only when every permission in the array is already granted; otherwise it
     * requests just the missing ones and returns false, and the flow resumes in
     * onRequestPermissionsResult. Example: camera granted and storage not, so only storage is
     * requested.
     */
    private boolean requestPermissionsIfNeeded(String[] permissions, int requestCode) {
        List<String> permissionList = new ArrayList<>();
        boolean grandPermissions = true;
        for (String permission : permissions) {
            boolean granted = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                permissionList.add(permission);
                grandPermissions = false;
            }
        }
        if (grandPermissions) {
            // do not request permission again
            return true;
        }
        String[] array = new String[permissionList.size()];
        permissionList.toArray(array);
        requestPermissions(array, requestCode);
        return false;
    }

    /**
     * Triggers pick image action.
     */
    public void pickImage() {
        // From API 23 on, camera and storage permissions have to be granted at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On false the cropper is started later from onRequestPermissionsResult, not here.
            boolean permissionsGranted = requestPermissionsIfNeeded(PERMISSIONS, 2011);
            if (permissionsGranted) {
                startImageCropper();
            }
        } else {
            startImageCropper();
        }
    }

    private void startImageCropper() {
        com.theartofdev.edmodo.cropper.CropImage.startPickImageActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // If any permission is refused the picker is not opened; the request code is not checked.
        if (!PermissionUtils.allPermissionsGranted(permissions, grantResults)) {
            return;
        }
        startImageCropper();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result goes through the crop handler. A blank path keeps any photo
        // picked earlier, so the next save still uploads it.
        Intent result = ImageUtils.handleCropResult(context, requestCode, resultCode, data);
        String pickedPath = result.getStringExtra("imagePath");
        if (!CommonUtils.isBlank(pickedPath)) {
            boolean isCropped = result.getBooleanExtra("isCropped", false);
            Bitmap bitmap = ImageUtils.loadScaledBitmap(pickedPath, isCropped);
            // A null bitmap leaves the earlier photo, path and flag untouched.
            if (bitmap != null) {
                imagePath = pickedPath;
                profileBitmap = bitmap;
                profileImage.setImageBitmap(profileBitmap);
                // imageChanged is never reset on this screen, so Save stays enabled even when the
                // text matches the record again.
                imageChanged = true;
                updateSaveButtonState();
            }
        } else if (!imageChanged) {
            imagePath = null;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        if (hasFocus) {
            // Resets both styled fields to their disabled look, then highlights only the one
            // gaining focus; the nickname field has no case, so focusing it only clears the
            // others.
            refreshFieldBackgrounds();
            switch (view.getId()) {
                case R.id.edit_wearable_name:
                    nameEdit.setCompoundDrawablesRelativeWithIntrinsicBounds(enabledNameIcon, null, null, null);
                    nameEdit.setBackground(enabledFieldShape);
                    break;
                case R.id.edit_wearable_phone_number:
                    phoneView.setCompoundDrawablesRelativeWithIntrinsicBounds(enabledPhoneIcon, null, null, null);
                    phoneView.setBackground(enabledFieldShape);
                    break;
            }
        }
    }

    /**
     * Re-formats profile field icons and borders. (set to original).
     */
    public void refreshFieldBackgrounds() {
        // Null checks cover calls made before bindViews.
        if (nameEdit != null) {
            nameEdit.setBackground(disabledFieldShape);
            nameEdit.setCompoundDrawablesRelativeWithIntrinsicBounds(disabledNameIcon, null, null, null);
        }
        if (phoneView != null) {
            phoneView.setBackground(disabledFieldShape);
            phoneView.setCompoundDrawablesRelativeWithIntrinsicBounds(disabledPhoneIcon, null, null, null);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        updateSaveButtonState();
    }

    /**
     * Enables/disables the 'Save' button based on input fields state.
     */
    private void updateSaveButtonState() {
        String phone = phoneView.getText().toString();
        String name = nameEdit.getText().toString();
        String nickName = nickNameEdit.getText().toString();
        // The comparison ignores case, so changing "Anna" to "ANNA" keeps Save disabled; a picked
        // image enables Save whatever the text.
        if ((name.equalsIgnoreCase(wearable.getName()) &&
                phone.equalsIgnoreCase(wearable.getPhone())
                && nickName.equalsIgnoreCase(wearable.getParentNickName()))
                && !imageChanged) {
            updateButton.setEnabled(false);
        } else {
            updateButton.setEnabled(true);
        }
    }

    /**
     * Saves wearable details to server.
     */
    public void saveWearable() {
        String name, phone, nickName;
        name = nameEdit.getText().toString();
        phone = phoneView.getText().toString();
        nickName = nickNameEdit.getText().toString();
        boolean valid = true;
        // Each check runs before the decision, so every invalid field shows its own error at once;
        // a blank phone gets the empty error, not the format error.
        if (CommonUtils.isBlank(name)) {
            nameEdit.setError(getString(R.string.error_empty));
            valid = false;
        }
        if (CommonUtils.isBlank(phone)) {
            phoneView.setError(getString(R.string.error_empty));
            valid = false;
        } else if (!CommonUtils.isValidPhoneNumber(phone)) {
            phoneView.setError(getString(R.string.error_mobile));
            valid = false;
        }
        if (!valid) {
            CommonUtils.showSnackbar(context, 0, findViewById(R.id.CoordinatorLayout),
                    getString(R.string.profile_field_empty_error));
        } else if (CommonUtils.isNetworkConnected(context)) {
            // Body sent to the server: "_id", "name" and "phone" at top level, with the nickname
            // nested as "metaprofile.nick_name".
            JSONObject info = new JSONObject();
            try {
                info.put("_id", wearable.getId());
                info.put("name", name);
                info.put("phone", phone);
                JSONObject meta = new JSONObject();
                meta.put("nick_name", nickName);
                info.put("metaprofile", meta);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // prevent multiple tasks
            if (saveTask.getStatus() != AsyncTask.Status.RUNNING) {
                // A finished task reports FINISHED and an AsyncTask can be executed only once, so
                // each save builds a new instance. The device id goes in as the token used on a
                // 403.
                saveTask = new SaveWearableTask(context, wearable.getDeviceid(), wearableId);
                saveTask.execute(info);
            }
        } else {
            CommonUtils.showSnackbar(context, 2, findViewById(R.id.CoordinatorLayout), getString(R.string.no_internet));
        }
    }

    private void showDiscardDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.discard_alert_message))
                .setPositiveButton(getString(R.string.ok), new EditWearableDismissListener(this))
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    @Override
    public void onBackPressed() {
        // An enabled Save button stands for unsaved changes, so confirmation is asked before
        // leaving.
        if (updateButton.isEnabled()) {
            showDiscardDialog();
        } else {
            finish();
        }
    }

    /**
     * Runs the save off the main thread; it reads the activity's wearable and imagePath fields
     * directly and holds the context only through a weak reference.
     */
    private class SaveWearableTask extends AsyncTask<JSONObject, String, TrackerInfo> {
        WeakReference<Context> contextRef;
        /**
         * Stays true when no photo is sent, so a text-only save can close the screen.
         */
        private boolean imageUploadOk = true;
        ProgressDialog progressDialog;
        private String token, wearableId;

        public SaveWearableTask(Context context, String token, String wearableid) {
            contextRef = new WeakReference<>(context);
            wearableId = wearableid;
            this.token = token;
        }

        @Override
        protected TrackerInfo doInBackground(JSONObject... params) {
            TrackerInfo progress = null;
            try {
                String esid = wearable.getId();
                String url = ServiceUrls.buildUserDetailsUrl(contextRef.get(), esid);
                // The photo goes first and the user info is put whatever the upload returned;
                // imagePath stays set after a failed upload, so the next save sends it again.
                if (imagePath != null) {
                    imageUploadOk = WebServiceJson.uploadPhoto(contextRef.get(), esid, imagePath);
                }
                progress = WebServiceJson.putUserInfo(contextRef.get(), url, params[0]);
                // A 403 answer clears the stored device data here in the background; onPostExecute
                // then forgets the device and closes with result code 5.
                if (progress != null && 403 == progress.getCode()) {
                    (new DeviceForgetter()).removeDeviceData(contextRef.get(), token, wearableId);
                }
            } catch (NullPointerException e) {
                // Both caught exceptions leave progress null, which onPostExecute treats as an
                // error with code 0.
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            return progress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each save uses a fresh task, so this is null and a non-cancelable dialog is shown on
            // every run.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(EditWearableActivity.this);
                progressDialog.setMessage(getString(R.string.updating_profile_text));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(TrackerInfo progress) {
            super.onPostExecute(progress);
            // Returns before the dialog is dismissed when the context is gone.
            if (contextRef.get() == null) {
                return;
            }
            // A null result maps to code 0 and subcode 0 for the error message lookup.
            int code = progress != null ? progress.getCode() : 0;
            int statusCode = progress != null ? progress.getSubCode() : 0;
            if (progress != null && progress.getCode() == 200) {
                // A new record built from the current field text is written to the local database,
                // and an "updateTracker" broadcast carries the watch id to local receivers.
                UserInfo u = new UserInfo();
                u.setName(nameEdit.getText().toString());
                u.setPhone(phoneView.getText().toString());
                u.setId(wearable.getId());
                u.setParentNickName(nickNameEdit.getText().toString());
                UgsDBHelper.updateMember(contextRef.get(), u);
                LocalBroadcastManager.getInstance(contextRef.get()).sendBroadcast(new Intent("updateTracker").putExtra(MessageKeys.watchIdKey, wearable.getId()));
                // The screen closes only if the photo upload also succeeded; otherwise the text is
                // already saved and the user stays on the screen.
                if (imageUploadOk) {
                    finish();
                } else {
                    CommonUtils.showSnackbar(context, 0, findViewById(R.id.CoordinatorLayout),
                            getString(R.string.fail_image_upload));
                }
            } else if (progress != null && 403 == progress.getCode()) {
                (new DeviceForgetter()).forgetDevice(contextRef.get(), wearableId);
                setResult(5);
                finish();
            } else {
                // Refills the fields from the database record, dropping the typed edits, and
                // recomputes the Save state; a picked photo keeps imageChanged true.
                loadWearableData();
                updateSaveButtonState();
                // The error text is looked up from the "edit_watch_error_" prefix plus the code
                // and subcode.
                CommonUtils.showSnackbar(context, 0, findViewById(R.id.CoordinatorLayout),
                        CommonUtils.getErrorMessage(context, "edit_watch_error_", code, statusCode));
            }

            // Runs after every branch above, including the ones that call finish().
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

}

/*
 * Lets the user supply a device either by scanning a QR code with the camera or by typing an IMEI
 * and phone number into a bottom sheet. onCreate builds the toolbar, the inputs and the sheet. The
 * camera starts once the camera permission is held, either at once or later from the permission
 * result callback. A manual submit checks the phone number and the network, then runs
 * SubscriptionVerifyTask, which posts both values as JSON off the main thread behind a progress
 * dialog. A 200 reply passes the values on to AddWatchActivity and closes this screen; any other
 * outcome shows a failure dialog.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.PermissionUtils;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;

/**
 * Acts as the cancel listener so that cancelling the Play services error dialog from onStart
 * closes the screen.
 */
public class QRCodeScanActivity extends AppCompatActivity implements DialogInterface.OnCancelListener
        , ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * The only permission checked before the camera starts; it is passed to
     * checkAndRequestPermissions.
     */
    private static final String[] CAMERA_PERMISSIONS = new String[] { Manifest.permission.CAMERA };
    Toolbar toolbar;
    SurfaceView cameraPreview;
    BarcodeDetector barcodeDetector;
    CameraSource cameraSource;
    Button submitButton;
    private EditText imeiInput;
    private EditText phoneInput;
    LinearLayout swipeUpLayout;
    RelativeLayout manualEntryLayout;
    BottomSheetBehavior bottomSheetBehavior;
    private Detector.Processor<Barcode> barcodeProcessor;

        TextWatcher inputWatcher = new InputTextWatcher(this);
    private Toast toast;
    Context context;
    /**
     * Set to true in onWatchScanned once a verified result has been handed on.
     */
    Boolean scanCompleted=false;
    String scannedCode;
    private boolean pending = false;
    /**
     * Kept so that onDestroy can dismiss its progress dialog if the activity goes away while a
     * request is running.
     */
    private SubscriptionVerifyTask verifyTask;

    @Override
    public void onBackPressed() {
        // In state 3 the back key only moves the sheet to state 4; in any other state it leaves
        // the screen as usual.
        if (this.bottomSheetBehavior.getState() == 3)
        {
            this.bottomSheetBehavior.setState(4);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onCancel(DialogInterface arg0)
    {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qr_code_layout);
        this.context = this;
        // Must be found before startCamera below, which attaches a surface callback to this view.
        this.cameraPreview = (SurfaceView)findViewById(R.id.camera_view);
        this.toolbar = ((Toolbar)findViewById(R.id.qr_screen_toolbar));
        this.toolbar.setTitle(getString(R.string.qr_screen_toolbar_text));
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Below API 23 permissions are granted at install, so the camera starts at once. On newer
        // releases it starts here only if the permission is already held; otherwise it starts from
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkAndRequestPermissions(CAMERA_PERMISSIONS))
            {
                startCamera();
            }
        }
        else {
            startCamera();
        }
        this.swipeUpLayout = (LinearLayout)findViewById(R.id.swipeUpLayout);
        this.manualEntryLayout = ((RelativeLayout)findViewById(R.id.manualEntryLayout));
        this.imeiInput = ((EditText)findViewById(R.id.qr_manual_imei));
        this.imeiInput.addTextChangedListener(this.inputWatcher);
        this.phoneInput = ((EditText)findViewById(R.id.qr_manual_phone));
        this.phoneInput.addTextChangedListener(this.inputWatcher);
        this.submitButton = ((Button)findViewById(R.id.submit_qr_code));

        // Manual entry starts hidden, and the sheet starts in state 4 with a 340 pixel peek.
        this.manualEntryLayout.setVisibility(4);
        this.bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheetLayout));
        this.bottomSheetBehavior.setPeekHeight(340);
        this.bottomSheetBehavior.setState(4);
        this.bottomSheetBehavior.setBottomSheetCallback(new QRCodeSheetCallback(this));

        View swipeUpButton = findViewById(R.id.swipeUpAction);
        swipeUpButton.setClickable(true);
        swipeUpButton.setOnClickListener(new SheetExpandClickListener(this));
    }

    @Override
    protected void onDestroy()
    {
        // The dialog belongs to this activity's window, so it is dismissed here while a request is
        // still running.
        if ((this.verifyTask != null) && (this.verifyTask.progressDialog != null) && (this.verifyTask.progressDialog.isShowing())) {
            this.verifyTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar's up arrow (android.R.id.home) is routed through onBackPressed, so it also
        // moves the sheet out of state 3 before leaving.
        if (item.getItemId() == 16908332)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code isn't looked at. The camera starts only when
        // PermissionUtils.allPermissionsGranted accepts the results; otherwise the screen stays
        // without a camera.
        if (!PermissionUtils.allPermissionsGranted(permissions, grantResults)) {
            return;
        }
        startCamera();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        GoogleApiAvailability apiAvail = GoogleApiAvailability.getInstance();
        if (apiAvail != null)
        {
            int errorCode = apiAvail.isGooglePlayServicesAvailable(this);
            // Only these result codes bring up the library's error dialog. This activity is that
            // dialog's cancel listener, so cancelling it finishes the screen through onCancel.
            if ((errorCode == 1) || (errorCode == 2) || (errorCode == 18) || (errorCode == 3) || (errorCode == 9))
            {
                Dialog errorDialog = apiAvail.getErrorDialog(this, errorCode, 1, this);
                errorDialog.show();
            }
        }
    }

    public void submitQrCode(View view)
    {
        // The checks run in order: an invalid phone number marks the field with an error, then a
        // missing network shows a snackbar, and only after both pass is the request sent.
        String scannedImei = this.imeiInput.getText().toString();
        String phoneNumer = this.phoneInput.getText().toString();
        if (!CommonUtils.isValidPhoneNumber(phoneNumer))
        {
            this.phoneInput.setError(getString(R.string.kids_contact_invalid_number_alert));
            return;
        }
        if (!CommonUtils.isNetworkConnected(this.context)) {
            showSnackbar(getString(R.string.no_internet));
            return;
        }
        verifySubscription(phoneNumer, scannedImei);
    }

    private void startCamera()
    {
        BarcodeDetector.Builder detectorBuilder = new BarcodeDetector.Builder(this);
        detectorBuilder.setBarcodeFormats(256);  //256 for qr code
        this.barcodeDetector = detectorBuilder.build();
        // The camera source feeds frames to this detector, with a requested 640x480 preview and
        // autofocus on.
        CameraSource.Builder sourceBuilder = new CameraSource.Builder(this, this.barcodeDetector);
        sourceBuilder.setAutoFocusEnabled(true);
        sourceBuilder.setRequestedPreviewSize(640, 480);
        this.cameraSource = sourceBuilder.build();
        // The preview surface callback and the barcode processor are attached only here, so
        // neither exists until the permission path reaches this method.
        this.cameraPreview.getHolder().addCallback(new CameraSurfaceCallback(this));
        this.barcodeProcessor = new BarcodeDetectorCallback(this);
        this.barcodeDetector.setProcessor(this.barcodeProcessor);
        // The failure toast is also built here, so showScanFailedToast does nothing before the
        // camera has been started.
        toast = Toast.makeText(getApplicationContext(), getString(R.string.qr_code_scan_failed_text), 1);
    }

    final void updateSubmitButton()
    {
        // The button is enabled at full opacity only when both fields are non-blank; otherwise it
        // is dimmed to half opacity and disabled.
        boolean canEnable = !CommonUtils.isBlank(this.imeiInput.getText().toString()) && !CommonUtils.isBlank(this.phoneInput.getText().toString());
        if (canEnable)
        {
            this.submitButton.setAlpha(1.0f);
            this.submitButton.setEnabled(true);
        }
        else
        {
            this.submitButton.setAlpha(0.5f);
            this.submitButton.setEnabled(false);
        }
    }

    private void vibrate()
    {
        // Vibrates for 100 ms, and only when a context has been set.
        if (this.context != null)
        {
            Vibrator vibrator = (Vibrator)this.context.getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(100L);
        }
    }

    /**
     * Synchronized on the activity. Sets scanCompleted, vibrates, and passes a fixed type and
     * model plus the given mac value to AddWatchActivity before finishing this screen.
     */
    private synchronized void onWatchScanned(String mac)
    {
        this.scanCompleted = true;
        vibrate();
        Intent addWatchIntent = new Intent(this, AddWatchActivity.class);
        // Splitting on "_" drops the trailing empty piece and leaves three parts, so index 1 is
        // "WATCH" and index 2 is the model string that follows it.
        String[] splitValues = "UGSSCANNER_WATCH_WATCHMEGO_".split("_");
        addWatchIntent.putExtra("type", splitValues[1]);
        addWatchIntent.putExtra("model", splitValues[2]);
        addWatchIntent.putExtra("mac", mac);
        startActivity(addWatchIntent);
        finish();
    }

    final void showScanFailedToast()
    {
        if (this.toast != null)
        {
            // The toast is shown only when it has a view that isn't already on screen, so repeated
            // failures don't pile up copies.
            View view = this.toast.getView();
            if ((view != null) && (!view.isShown()))
            {
                this.toast.show();
                vibrate();
            }
        }
    }

    final void verifySubscription(String ptn, String imi)
    {
        // The two values go out as JSON under the keys ptn and imi. A JSONException is only
        // printed, and the task still runs with whatever was put.
        JSONObject data = new JSONObject();
        try
        {
            data.put("ptn", ptn);
            data.put("imi", imi);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Each call creates a new task because an AsyncTask can execute only once; the field then
        // points to the newest task.
        this.verifyTask = new QRCodeScanActivity.SubscriptionVerifyTask(this.context, imi, ptn);
        this.verifyTask.execute(new JSONObject[] { data });
    }

    private void showSubscriptionFailedDialog(String message)
    {
        // The dialog can't be cancelled, so the user must press OK, which
        // WatchSetupRedirectListener handles.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(R.string.subscription_failed_title);
        builder.setMessage(R.string.subscription_failed_message);
        builder.setPositiveButton(R.string.ok, new WatchSetupRedirectListener(this));
        builder.setCancelable(false);
        builder.show();
    }

    private boolean checkAndRequestPermissions(String[] permissions)
    {
        // Collects each permission that is not yet granted. If none are missing, it returns true
        // and requests nothing. Otherwise it requests only the missing ones with code 1001 and
        // returns false, which leaves the camera start to onRequestPermissionsResult.
        List<String> permRequired = new ArrayList();
        boolean allPermissionAvailable=true;
        for (String permission:permissions)
        {
            int permissionResult = checkSelfPermission(permission);
            boolean permissionAvailable = PackageManager.PERMISSION_GRANTED == permissionResult;
            if (!permissionAvailable) {
                allPermissionAvailable = false;
                permRequired.add(permission);
            }
        }
        if (allPermissionAvailable) {
            return true;
        }
        else
        {
            String [] permRequiredArray = new String[permRequired.size()];
            permRequired.toArray(permRequiredArray);
            requestPermissions(permRequiredArray, 1001);
        }
        return false;
    }

    final void hideKeyboard()
    {
        // Without a focused view there is no window token to pass, so nothing is hidden.
        View view = getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService("input_method");
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showSnackbar(String message)
    {
        // The keyboard is hidden first, then the message is shown over the qr_cordinate_layout
        // view with the snackbar_color background.
        hideKeyboard();
        Snackbar snackbar = Snackbar.make(findViewById(R.id.qr_cordinate_layout), message, 0);
        snackbar.getView().setBackgroundColor(getColor(R.color.snackbar_color));
        snackbar.show();
    }

    /**
     * Runs the activation request off the main thread. Being an inner class, it still reaches the
     * activity for the progress dialog, the failure dialog and onWatchScanned.
     */
    private class SubscriptionVerifyTask extends AsyncTask<JSONObject, String, TrackerInfo>
    {
        /**
         * The context is held weakly; once it has been cleared, onPostExecute returns early.
         */
        WeakReference<Context> contextRef;
        private String imei;
        private String phone;
        ProgressDialog progressDialog;

        public SubscriptionVerifyTask(Context context, String imi, String ptn)
        {
            this.contextRef = new WeakReference(context);
            this.imei = imi;
            this.phone = ptn;
        }

        @Override
        protected TrackerInfo doInBackground(JSONObject... postData)
        {
            // A NullPointerException while building the URL or posting is printed and leaves the
            // result null, which onPostExecute treats as a failure.
            TrackerInfo trackerInfo=null;
            try
            {
                String url = ServiceUrls.buildActivationUrl(this.contextRef.get());
                trackerInfo = WebServiceJson.postForCode(this.contextRef.get(), url, postData[0]);
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
            return trackerInfo;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The dialog is created and shown only if this task has none yet, and the user can't
            // cancel it.
            if (this.progressDialog == null)
            {
                this.progressDialog = new ProgressDialog(QRCodeScanActivity.this);
                this.progressDialog.setTitle(QRCodeScanActivity.this.getString(R.string.verify_subscription_title));
                this.progressDialog.setMessage(QRCodeScanActivity.this.getString(R.string.verify_subscription_message));
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(TrackerInfo result)
        {
            super.onPostExecute(result);
            // Once the context is gone or the activity is finishing or destroyed, no dialog or
            // activity is started.
            if ((this.contextRef.get() == null) || QRCodeScanActivity.this.isFinishing() || QRCodeScanActivity.this.isDestroyed()) {
                return;
            }
            // Success needs a non-null result with code 200. For example, IMEI 123 and phone 555
            // become the value 123$555.
            if ((result != null) && (result.getCode() == 200))
            {
                String mac = this.imei+"$"+this.phone;
                onWatchScanned(mac);
            }
            else
            {
                // Any other outcome, including a null result, shows the failure dialog.
                QRCodeScanActivity.this.showSubscriptionFailedDialog(result != null ? result.getMessage() : null);
            }
            // The progress dialog is dismissed after either branch. On success, onWatchScanned has
            // already called finish, so this runs while the activity is closing.
            if ((this.progressDialog != null) && (this.progressDialog.isShowing())) {
                this.progressDialog.dismiss();
            }
        }
    }
}

/*
 * Entry screen for adding a watch: the add button needs a network connection and, on API 23 and
 * later, the camera permission before it opens QRCodeScanActivity and closes this screen. A
 * missing permission is requested, and the answer decides whether the scanner opens or a toast
 * reports the missing permission. A footer text view gets a TermsClickListener.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.PermissionUtils;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;

import java.util.ArrayList;
import java.util.List;

public class WatchSetupActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};

    /**
     * Set to the activity in onCreate and used for intents and resources.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watchsetup);
        context = this;

        TextView footerTextview = findViewById(R.id.scan_buy_watch);
        footerTextview.setOnClickListener(new TermsClickListener(this));

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denial shows a short toast and stays on this screen; a full grant goes straight to
        // the scanner.
        if (!PermissionUtils.allPermissionsGranted(permissions, grantResults)) {
            Toast.makeText(this, getString(R.string.missing_required_permission), Toast.LENGTH_SHORT).show();
            return;
        }

        launchQrScanner();

    }


    private void launchQrScanner() {
        Intent intent = new Intent(context, QRCodeScanActivity.class);
        startActivity(intent);
        // finish() removes this screen from the back stack, so backing out of the scanner does not
        // return here.
        finish();
    }



    /**
     * Checks each permission passed in; returns true if all are held, otherwise requests only the
     * missing ones with request code 1001 and returns false.
     */
    private boolean checkCameraPermission(String[] permissions) {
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
            requestPermissions(str, 1001);
            return false;
        }
        return true;
    }

    /**
     * Dispatches on the clicked view's id; only add_watch_button has a case, so other ids do
     * nothing.
     */
    public void handleView(View view) {
        switch (view.getId()) {

            case R.id.add_watch_button:

                // Offline, a snackbar on myCoordinatorLayout is shown and no permission is
                // requested.
                if (CommonUtils.isNetworkConnected(context)) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkCameraPermission(CAMERA_PERMISSIONS)) {
                            launchQrScanner();
                        }
                    } else {
                        launchQrScanner();
                    }

                } else {
                    Snackbar.make(findViewById(R.id.myCoordinatorLayout),
                            context.getResources().getString(R.string.no_internet), Snackbar.LENGTH_LONG).show();
                }
                break;

        }
    }
}

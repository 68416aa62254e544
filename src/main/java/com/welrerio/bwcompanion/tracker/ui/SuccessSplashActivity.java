/*
 * Shows a success message chosen by the action of the launching intent, then posts a delayed,
 * numbered message to SplashHandler, which holds this activity. Logging in is done by LoginTask,
 * which sends email and password, or by ExtApiLoginTask, which posts its JSON body to the
 * extapilogin URL. Both tasks show a blocking progress dialog and, on HTTP 200, mark login as
 * completed in AppPreferences unless a watch was already added. They then start a background token
 * refresh and open the next screen before finishing, or show the server message in a snackbar.
 * navigateToMain resets the app status and relaunches the app in a fresh task.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;
import app.core.wearable.device.state.AppPreferences;

public class SuccessSplashActivity extends AppCompatActivity {
    private TextView messageView;
    Context context;
    private Resources resources;
    private String action;
    private String email;
    String newPassword;
    String googleAuthToken;
    private ProgressDialog progressDialog;
    /**
     * Handler that receives the delayed what codes 1 to 4 posted in onCreate.
     */
    private Handler mHandler = new SplashHandler(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success_flash);
        context = this;
        resources = getResources();
        messageView = (TextView) findViewById(R.id.success_login_info_text);
        action = getIntent().getAction();
        // Each recognised action sets the message and posts its own what code: 1 for forgot
        // password, 2 for registration, 3 for Google registration and 4 for logout, the first
        // three after one second and logout after three; an unknown or null action shows no
        // message and posts nothing.
        if ("LAUNCH_FROM_FORGOT_PASSWORD".equals(action)) {
            newPassword = getIntent().getStringExtra("key_new_password");
            email = getIntent().getStringExtra("email");
            messageView.setText(getString(R.string.forgot_pwd_recovery_success_msg));
            mHandler.sendEmptyMessageDelayed(1, 1000L);
        } else if ("LAUNCH_FROM_REGISTRATION".equals(action)) {
            newPassword = getIntent().getStringExtra("key_new_password");
            email = getIntent().getStringExtra("email");
            messageView.setText(getString(R.string.register_success));
            mHandler.sendEmptyMessageDelayed(2, 1000L);
        } else if ("LAUNCH_FROM_GOOGLE_REGISTRATION".equals(action)) {
            messageView.setText(getString(R.string.register_success));
            mHandler.sendEmptyMessageDelayed(3, 1000L);
            // This path reads only the Google token and sets neither email nor newPassword.
            googleAuthToken = getIntent().getStringExtra("google_auth_token");
        } else if ("LAUNCH_FROM_LOGOUT".equals(action)) {
            messageView.setText(getString(R.string.logout_success));
            mHandler.sendEmptyMessageDelayed(4, 3000L);
        }
    }

    /**
     * When offline it does nothing beyond the snackbar shown by isNetworkAvailable; the body
     * carries the email from the intent, the given password and type supervisor.
     */
    final void loginWithPassword(String pwd) {
        if (isNetworkAvailable()) {
            try {
                final JSONObject loginEntity = new JSONObject();
                loginEntity.put("email", email);
                loginEntity.put("password", pwd);
                loginEntity.put("type", "supervisor");
                new LoginTask(context).execute(loginEntity);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class LoginTask extends AsyncTask<JSONObject, String, TrackerInfo> {
        WeakReference<Context> contextWeakReference;

        public LoginTask(Context context) {
            this.contextWeakReference = new WeakReference<Context>(context);
        }


        @Override
        protected TrackerInfo doInBackground(JSONObject... jsonObjects) {
            ServiceUrls.buildUserProfileUrl(context, "login");
            String url_v7 = ServiceUrls.buildLoginUrl(context);
            // Runs on the worker thread; the body is the first varargs element, so execute must be
            // given at least one JSONObject.
            TrackerInfo trackerInfo = WebServiceJson.registerUser(contextWeakReference.get(), url_v7, jsonObjects[0]);
            int statusCode = trackerInfo.getCode();
            // The stored status is an ordinal index into AppState; on 200 it becomes
            // STATE_LOGIN_COMPLETED, except that STATE_ADD_WATCH_SUCCESS is kept as it is.
            if (statusCode == 200 && AppPreferences.AppState
                    .values()[AppPreferences.getAppStatus(contextWeakReference.get())] != AppPreferences
                    .AppState.STATE_ADD_WATCH_SUCCESS) {
                AppPreferences.setAppStatus(contextWeakReference.get(), AppPreferences.AppState.STATE_LOGIN_COMPLETED.ordinal());
            }
            return trackerInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the activity field that both tasks share, and not cancelable, so the user
            // waits for the result.
            progressDialog = new ProgressDialog(contextWeakReference.get());
            progressDialog.setMessage(resources.getString(R.string.text_loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(TrackerInfo trackerInfo) {
            super.onPostExecute(trackerInfo);
            // The dialog is dismissed only while the context is still reachable; if the context
            // has been collected, the whole result is dropped.
            if (contextWeakReference.get() != null && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (contextWeakReference.get() == null) {
                return;
            }
            int statusCode = trackerInfo.getCode();
            String message = trackerInfo.getMessage();
            if (statusCode == 200) {
                startGeofenceLogin(contextWeakReference.get());
                Intent launchIntent = null;
                // After registration the next screen is WatchSetupActivity; for any other action
                // it is TrackerViewActivity.
                if ("LAUNCH_FROM_REGISTRATION".equals(action))
                    launchIntent = new Intent(contextWeakReference.get(), WatchSetupActivity.class);
                else
                    launchIntent = new Intent(contextWeakReference.get(), TrackerViewActivity.class);
                startActivity(launchIntent);
                finish();
            } else
                showSnackbar(message);
        }

    }

    class ExtApiLoginTask extends AsyncTask<JSONObject, String, TrackerInfo> {
        WeakReference<Context> contextWeakReference;

        public ExtApiLoginTask(Context context) {
            this.contextWeakReference = new WeakReference<Context>(context);
        }

        @Override
        protected TrackerInfo doInBackground(JSONObject... jsonObjects) {
            final String path = "extapilogin";
            final String url = ServiceUrls.buildUserProfileUrl(context, path);
            TrackerInfo trackerInfo = WebServiceJson.registerUser(contextWeakReference.get(), url, jsonObjects[0]);
            int statusCode = trackerInfo.getCode();
            if (statusCode == 200 && AppPreferences.AppState
                    .values()[AppPreferences.getAppStatus(contextWeakReference.get())] != AppPreferences
                    .AppState.STATE_ADD_WATCH_SUCCESS) {
                AppPreferences.setAppStatus(contextWeakReference.get(),
                        AppPreferences.AppState.STATE_LOGIN_COMPLETED.ordinal());
            }
            return trackerInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(contextWeakReference.get());
            progressDialog.setMessage(resources.getString(R.string.text_loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(TrackerInfo trackerInfo) {
            super.onPostExecute(trackerInfo);
            if (contextWeakReference.get() != null && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (contextWeakReference.get() == null) {
                return;
            }
            int statusCode = trackerInfo.getCode();
            String message = trackerInfo.getMessage();
            if (statusCode == 200) {
                startGeofenceLogin(contextWeakReference.get());
                Intent launchIntent = null;
                // Here the stored status decides, not the action: a watch already added leads to
                // the tracker view, and any other status leads to watch setup.
                if (AppPreferences.AppState
                        .values()[AppPreferences.getAppStatus(contextWeakReference.get())] == AppPreferences
                        .AppState.STATE_ADD_WATCH_SUCCESS) {
                    launchIntent = new Intent(contextWeakReference.get(), TrackerViewActivity.class);
                } else {
                    launchIntent = new Intent(contextWeakReference.get(), WatchSetupActivity.class);
                }
                startActivity(launchIntent);
                finish();
            } else {
                showSnackbar(message);
            }
        }
    }

    /**
     * Runs on the looper it is given, so the token refresh happens on that thread rather than the
     * main one; only what code 0 does anything.
     */
    private class GeofenceLoginHandler extends Handler {
        WeakReference<Context> contextWeakReference;

        public GeofenceLoginHandler(Context context, Looper looper) {
            super(looper);
            this.contextWeakReference = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Context context = contextWeakReference.get();
            if (context == null)
                return;
            switch (msg.what) {
                case 0:
                    WebServiceJson.refreshAppToken(context);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {

    }

    private void showSnackbar(String message) {
        Snackbar.make(findViewById(R.id.success_coordinatorLayout), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Each call starts a new HandlerThread and posts message 0 once; getLooper blocks until that
     * thread's looper is ready, so the handler always has a looper.
     */
    private void startGeofenceLogin(Context context) {
        String threadName = "geofenceLoginThread";
        HandlerThread handlerThread = new HandlerThread(threadName);
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        GeofenceLoginHandler handler = new GeofenceLoginHandler(context, looper);
        handler.sendEmptyMessage(0);
    }

    final boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A null network info and one that is not connected both count as offline; the no-internet
        // snackbar is shown here before false is returned.
        if (ni == null || (ni != null && !ni.isConnected())) {
            Snackbar.make(findViewById(R.id.success_coordinatorLayout), getString(R.string.no_internet), Snackbar.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    final void navigateToMain() {
        // 0 is the ordinal of AppState's first constant.
        AppPreferences.setAppStatus(context, 0);
        TrackerLog.debug("SuccessSplashActivity", "Starting Main Activity");
        try {
            String pkgName = context.getApplicationContext().getPackageName();
            PackageManager pm = context.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(pkgName);
            if (launchIntent == null) {
                TrackerLog.error("SuccessSplashActivity", "Launch intent is null");
            } else {
                // CLEAR_TASK takes effect only together with NEW_TASK, so the launch activity
                // starts in a new task with the old activities removed.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
            }
        } catch (ActivityNotFoundException e) {
            TrackerLog.error("SuccessSplashActivity", "No activity with Main Intent?? ");
        }
        finish();
    }

}

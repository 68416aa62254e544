/*
 * Sign-in screen for a supervisor account that uses an email and a password. On creation it binds
 * the input views and, on Android M and above, asks for any runtime permissions not yet granted.
 * initialize runs once they are all granted, or at once on older versions, and it registers a
 * finish receiver and asks Google Smart Lock for a saved credential to fill in. Tapping login
 * validates the fields, builds loginRequest and first offers to save the credential; the LoginTask
 * that posts the request is started from onActivityResult when the RC_SAVE result comes back.
 * Forgot-password and create-account take their own paths, through ForgotPasswordTask and a terms
 * dialog.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrerio.bwcompanion.tracker.eventhistory.EventHistoryManager;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.PermissionUtils;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;

import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;
import app.core.wearable.device.state.AppPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailLoginActivity extends AppCompatActivity {



    SprintEditText emailEdit;
    SprintEditText passwordEdit;

    TextView forgotPasswordButton;
    private ImageView loginImage;
    private ProgressDialog progressDialog;
    Context context;
    int attemptCount = 0;
    private EventHistoryManager eventHistoryManager;
    /**
     * Request codes matched in onActivityResult: an RC_SAVE result starts the login, and an
     * RC_READ result carries a Smart Lock credential the user picked, which fills the fields.
     */
    final static int RC_SAVE = 0x03;
    final static int RC_READ = 0x04;
    /**
     * Registered for the local "action_finish_activity" broadcast in initialize and unregistered
     * in onDestroy.
     */
    private final BroadcastReceiver finishReceiver = new FinishActivityReceiver(this);
    /**
     * Starts true, so the first denial reported to onRequestPermissionsResult already shows the
     * permission dialog; the other branch there only sets it back to true.
     */
    private boolean rationaleShown = true;
    /**
     * Sent to mHandler after a successful login when the stored app state is anything other than
     * STATE_ADD_WATCH_SUCCESS.
     */
    static final int INITIALIZE_LOGIN_TOKEN = 1;

    /**
     * Built by loginUser and sent later by LoginTask from onActivityResult, so it must be set
     * before an RC_SAVE result arrives.
     */
    JSONObject loginRequest;

    private Handler mHandler = new LoginResultHandler(this);


    /**
     * Sent to mHandler instead of INITIALIZE_LOGIN_TOKEN when login succeeds while the app state
     * is STATE_ADD_WATCH_SUCCESS.
     */
    static final int MANUAL_SYNC_STATE = 2;



    private View.OnFocusChangeListener emailFocusListener = new EmailFocusListener(this);
    private View.OnFocusChangeListener passwordFocusListener = new EmailLoginFocusListener(this);

    /**
     * Assigned in initialize. LoginTask and ForgotPasswordTask read it in onPreExecute, so both
     * depend on initialize having run first.
     */
    Resources resources;

    /**
     * Shows the terms dialog before registration. It cannot be cancelled, so it is left only
     * through its buttons, which are handled by EmailLoginRegisterClickListener and
     * DisagreeClickListener.
     */
    public void createAccount(View view) {
        android.view.LayoutInflater termsInflater = getLayoutInflater();

        final android.view.View layout = termsInflater.inflate(R.layout.terms_n_conditions, null);
        TextView textView = layout.findViewById(R.id.alert_message);

        textView.setText(R.string.accept_terms_summary);
        // Setting the movement method makes the TextView keep its text as a Spannable, which the
        // cast below relies on, and lets the links take taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        Spannable spans = (Spannable) textView.getText();
        URLSpan[] urls = spans.getSpans(0, spans.length(), URLSpan.class);

        // Each link span from the string resource is replaced by a TermsLinkSpan over the same
        // range, so a tap opens TermsAndConditionsActivity with that URL. The loop runs over an
        // array snapshot, so removing spans inside it does not disturb the iteration.
        for(URLSpan span: urls) {
            TermsLinkSpan newSpan = new TermsLinkSpan(span.getURL());
            spans.setSpan(newSpan, spans.getSpanStart(span), spans.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spans.removeSpan(span);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(R.string.accept_terms_title);
        builder.setView(layout);
        builder.setPositiveButton(R.string.accept_terms, new EmailLoginRegisterClickListener(this));
        builder.setNegativeButton(R.string.disagree_terms, new DisagreeClickListener(this));
        builder.setCancelable(false);
        builder.show();

    }



    /**
     * Does nothing while offline. A blank or malformed address is flagged on the field, which then
     * takes focus; otherwise a reset_password token request is posted for that email.
     */
    public void forgotPassword(View view) {
        if(!isNetworkAvailable())
            return;
        try {
            String email = emailEdit.getText();



            String error_empty = getString(R.string.error_empty);
            if(CommonUtils.isBlank(email)) {

                emailEdit.setError(error_empty);
                emailEdit.requestFocus();
                return;
            } else if(! CommonUtils.isValidEmail(email)) {
                String invalid_email = getString(R.string.invalid_email);

                emailEdit.setError(invalid_email);
                emailEdit.requestFocus();
                return;

            }
            // email is valid, continue..

            hideKeyboard();

            JSONObject forgotPasswordRequest = new JSONObject();
            forgotPasswordRequest.put("email", email);
            forgotPasswordRequest.put("type", "reset_password");

            // ForgotPasswordTask opens ForgotPwdActivity with this email on status 200 and shows
            // an error snackbar otherwise.
            new ForgotPasswordTask(context).execute(forgotPasswordRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard and validates both fields, marking each one that fails, then builds the
     * supervisor login request and hands the credential to Smart Lock. The network request is not
     * sent here.
     */
    public void loginUser(View view) {
        View inputView = getCurrentFocus();
        if (inputView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        }

        if(!isNetworkAvailable())
            return;

        try {

            boolean hasError = false;
            String email = emailEdit.getText();
            String password = passwordEdit.getText();

            String error_empty = getString(R.string.error_empty);
            // A blank email gets the empty error and a non-blank but malformed one gets
            // invalid_email. The password is checked on its own, so both fields can show errors at
            // once.
            if(CommonUtils.isBlank(email)) {

                emailEdit.setError(error_empty);
                hasError = true;
            } else if( !CommonUtils.isValidEmail(email )) {
                hasError = true;
                String invalid_email = getString(R.string.invalid_email);
                emailEdit.setError(invalid_email);
            }
            if(CommonUtils.isBlank(password)) {

                passwordEdit.setError(getString(R.string.error_empty));
                hasError = true;
            }

            // Only when both fields pass is loginRequest built. Saving the credential comes first,
            // so the request waits for the save outcome: onActivityResult with RC_SAVE starts
            // LoginTask.
            if(!hasError) {
                // request API call

                loginRequest = new JSONObject();
                loginRequest.put("email", email);
                loginRequest.put("password", password);
                loginRequest.put("type", "supervisor");



                // store email password in smart lock
                saveCredentials(context, emailEdit.getText(), passwordEdit.getText());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * RC_SAVE starts LoginTask with loginRequest whether the credential was saved or not; only the
     * log line differs. RC_READ with RESULT_OK fills the fields from the returned credential.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SAVE) {
            if (resultCode == RESULT_OK) {
                TrackerLog.info(EmailLoginActivity.class.getSimpleName(),"Credential stored in Google's smart lock");
            } else {
                TrackerLog.info(EmailLoginActivity.class.getSimpleName(),"Smart lock disabled for this app");
            }
            new LoginTask(context).execute(loginRequest);
        } else if (requestCode == RC_READ) {
            if (resultCode == RESULT_OK) {
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                fillCredentials(credential);
            } else {
                TrackerLog.error(EmailLoginActivity.class.getSimpleName(),"No credentials found in Google smart lock or none of the suggested credentials is been selected");
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_login);
        // context must be set before checkPermissions, because initialize may run straight from it
        // and requestSmartLock reads context.
        context = this;



        bindViews();
        checkPermissions();

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in initialize.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }



    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {


        // 1000 is the request code used by requestPermissionsIfNeeded. If PermissionUtils finds no
        // sensitive permission denied, initialization goes ahead; otherwise the group names of the
        // denied permissions are shown in a dialog.
        if (requestCode == 1000) {
            if(PermissionUtils.noSensitivePermissionDenied(permissions, grantResults)) {
                initialize();
            } else {
                if(!rationaleShown) {
                    rationaleShown = true;
                } else{
                    ArrayList<String> deniedPermissions = PermissionUtils.getDeniedPermissions(permissions, grantResults);
                    List<String> permissionGroupNames = PermissionUtils.getPermissionGroupNames(this, deniedPermissions);
                    // Arrays.toString gives, say, "[Phone, Location]"; stripping the brackets
                    // leaves "Phone, Location" for the dialog message.
                    String permissionNames = Arrays.toString(permissionGroupNames.toArray());
                    permissionNames = permissionNames.replace("[","").replace("]","");
                    boolean showAllowAlways = false;
                    // Only the first denied permission is checked. When the system would not show
                    // a rationale for it, the flag is set and passed to the dialog as
                    // isNeverAskAgainChecked.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(this, deniedPermissions.get(0))) {

                        showAllowAlways = true;
                    }
                    showPermissionDialog(permissionNames, showAllowAlways);
                }
            }


        }
    }

    /**
     * Runtime permissions checked on Android M and above; all of those not yet granted are
     * requested together.
     */
    final String[] requiredPermissions() {

        String[] requiredPermissions = new String[] {
                Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
        };


        return requiredPermissions;
    }

    private void hideKeyboard() {
        View inputView = getCurrentFocus();
        if (inputView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        }
    }

    /**
     * Below Android M permissions are granted at install, so initialize runs at once. On newer
     * versions it runs here only if nothing is missing; otherwise it runs later from
     * onRequestPermissionsResult.
     */
    private void checkPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean allPermissionsGranted = requestPermissionsIfNeeded(requiredPermissions());

            if(allPermissionsGranted) {
                initialize();
            }

        } else {
            initialize();
        }
    }

    /**
     * The forgot-password button starts disabled. The email field gets Next as its IME action and
     * the email address input type, and it takes the initial focus. Taps on the login image and
     * typing in the password field go to EmailLoginTapListener and PasswordTextWatcher.
     */
    private void bindViews() {
        emailEdit = (SprintEditText) findViewById(R.id.user_name);
        passwordEdit = (SprintEditText) findViewById(R.id.login_pwd_editText);
        forgotPasswordButton = (TextView) findViewById(R.id.forgot_pwd_button);
        loginImage = (ImageView) findViewById(R.id.login_image);
        forgotPasswordButton.setEnabled(false);
        emailEdit.setIconAndHint(getDrawable(R.drawable.edit_text_background_login), R.drawable.ic_email, R.string.email);
        emailEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        emailEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEdit.setOnFocusChangeListener(emailFocusListener);
        passwordEdit.setIconAndHint(getDrawable(R.drawable.edit_text_background_login), R.drawable.ic_password, R.string.pwd);
        passwordEdit.setOnFocusChangeListener(passwordFocusListener);

        emailEdit.requestFocus();
        loginImage.setOnClickListener(new EmailLoginTapListener(this));
        passwordEdit.addTextWatcher(new PasswordTextWatcher(this));
    }

    /**
     * Shows a no-internet snackbar when there is no connected active network and returns false in
     * that case, so callers can stop early.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        final boolean connected = activeNetworkInfo != null
                && activeNetworkInfo.isConnected();

        if(!connected) {

            View view = findViewById(R.id.myCoordinatorLayout);
            String text = getString(R.string.no_internet);

            Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
            snackbar.show();
        }
        return connected;
    }


    /**
     * Posts the login JSON in the background. Back on the main thread it dismisses the shared
     * progress dialog, then either moves the app state forward or shows an error with the
     * remaining attempts. The context is held weakly so the task does not keep the activity alive.
     */
    class LoginTask extends AsyncTask<JSONObject, String, TrackerInfo> {

        WeakReference<Context> contextRef;

        public LoginTask(Context context) {
            contextRef = new WeakReference<Context>(context) ;
        }

        @Override
        protected TrackerInfo doInBackground(JSONObject...jsonObject) {

            ServiceUrls.buildUserProfileUrl(contextRef.get(),"login");

            String url = ServiceUrls.buildLoginUrl(contextRef.get());

            // registerUser makes the call to the login URL. Its TrackerInfo carries the status
            // code, the sub code and the remaining attempts read in onPostExecute.
            TrackerInfo info = WebServiceJson.registerUser(contextRef.get(), url, jsonObject[0]);
            return info;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog =
                    new ProgressDialog(contextRef.get(), R.style.AlertDialog);
            progressDialog.setMessage(resources.getString(R.string.login));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(TrackerInfo trackerInfo) {
            super.onPostExecute(trackerInfo);

            if(contextRef.get() != null && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            int statusCode = trackerInfo.getStatusCode();

            int networkStatus = trackerInfo.getSubCode();


            // Status 200 means success. The stored app status is an ordinal into AppState, so
            // values()[n] recovers the enum, and the email entered becomes the current user id.
            if(statusCode == 200) {
                AppPreferences.AppState currentAppState = AppPreferences.AppState.values()[AppPreferences.getAppStatus(contextRef.get())];
                AppPreferences.setCurrentUsrId(contextRef.get() , emailEdit.getText().toString());

                // A user already in STATE_ADD_WATCH_SUCCESS is sent to manual sync. Anyone else
                // gets the token initialisation message, and the state moves to
                // STATE_LOGIN_COMPLETED.
                if(currentAppState == AppPreferences.AppState.STATE_ADD_WATCH_SUCCESS) {
                    mHandler.sendEmptyMessage(MANUAL_SYNC_STATE);

                } else {
                    mHandler.sendEmptyMessage(INITIALIZE_LOGIN_TOKEN);
                    AppPreferences.setAppStatus(contextRef.get(), AppPreferences.AppState.STATE_LOGIN_COMPLETED.ordinal());
                }

            } else {
                // With -1 the suffix stays a single space. Any other value, say 2, formats
                // attempt_counter with 2 and appends it to the error text that CommonUtils looks
                // up from the login_error_ prefix, the status and the sub code.
                int attemptsLeft = trackerInfo.getRemainingAttempts();
                String suffix = " ";

                if(attemptsLeft != -1){
                    suffix = resources.getString(R.string.attempt_counter, attemptsLeft);
                }


                showErrorMessage(CommonUtils.getErrorMessage(context, "login_error_", statusCode, networkStatus) + suffix, 0);


            }
        }
    }

    /**
     * Keeps the link's URL and opens it inside TermsAndConditionsActivity through the "Url" extra,
     * replacing the default URLSpan click behaviour.
     */
    private class TermsLinkSpan extends URLSpan {
        private String url;

        private TermsLinkSpan(String url) {
            super(url);
            this.url=url;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(EmailLoginActivity.this, TermsAndConditionsActivity.class);
            intent.putExtra("Url", url);
            EmailLoginActivity.this.startActivity(intent);

        }

    }

    /**
     * Posts the reset request to the tokens URL. On status 200 it opens ForgotPwdActivity with the
     * entered email and finishes this screen; any other code is turned into a snackbar message
     * through the gen_token_error_ prefix.
     */
    private class ForgotPasswordTask extends AsyncTask<JSONObject, String, TrackerInfo> {

        WeakReference<Context> contextRef;
        public ForgotPasswordTask(Context c) {
            contextRef = new WeakReference<Context>(c);
        }

        @Override
        protected TrackerInfo doInBackground(JSONObject... jsonObjects) {
            String url = ServiceUrls.buildTokensUrl(contextRef.get());
            return WebServiceJson.postJson(contextRef.get(), url, jsonObjects[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog =
                    new ProgressDialog(contextRef.get());
            progressDialog.setMessage(resources.getString(R.string.forgot_pwd_dialog_title));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(TrackerInfo trackerInfo) {
            super.onPostExecute(trackerInfo);

            if(contextRef.get() != null && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            int statusCode = trackerInfo.getStatusCode();

            trackerInfo.getMessage();
            int networkStatus = trackerInfo.getSubCode();


            if(statusCode == 200) {

                Intent intent = new Intent(getApplicationContext(), ForgotPwdActivity.class);
                intent.putExtra("email", emailEdit.getText().toString());
                startActivity(intent);
                finish();
            } else {
                showErrorMessage(CommonUtils.getErrorMessage(context, "gen_token_error_", statusCode, networkStatus), 0);
            }

        }
    }

    /**
     * Runs only once the permissions are in place. The network check here just shows the offline
     * snackbar, and its result is ignored. On Android O and above autofill is switched off for the
     * whole window and its descendants, and then the Smart Lock request is made.
     */
    private void initialize() {
        isNetworkAvailable();
        resources = getResources();
        eventHistoryManager =  EventHistoryManager.getInstance();

        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("action_finish_activity"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }




        requestSmartLock();
    }

    /**
     * Opens watch setup in a new task and finishes this screen, so Back does not return to login.
     */
    final void startWatchSetup() {
        Intent intent = new Intent(this, WatchSetupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Asks Smart Lock for a saved password credential, with the save dialog forced on;
     * EmailLoginCredentialListener handles the completed request.
     */
    private void requestSmartLock() {
        CredentialsOptions.Builder builder = new CredentialsOptions.Builder();
        builder.forceEnableSaveDialog();

        CredentialsOptions options = builder.build();


        CredentialsClient mCredentialClient =  Credentials.getClient(context, options);
        CredentialRequest.Builder requestBuilder = new CredentialRequest.Builder();
        requestBuilder.setPasswordLoginSupported(true);

        mCredentialClient.request(requestBuilder.build()).addOnCompleteListener(new EmailLoginCredentialListener(this));

    }

    /**
     * Builds a credential keyed by the email, holding the password, and asks Smart Lock to save it
     * with the save dialog forced on and automatic sign-in turned off. EmailLoginSmartLockListener
     * receives the save result.
     */
    private void saveCredentials(Context context, String email, String password) {

        Credential.Builder builder = new Credential.Builder(email);


        builder.setPassword(password);


        Credential credential = builder.build();


        CredentialsOptions.Builder optionsBuilder = new CredentialsOptions.Builder();
        optionsBuilder.forceEnableSaveDialog();

        CredentialsOptions options = optionsBuilder.build();

        CredentialsClient mCredentialsClient = Credentials.getClient(context, options);

        mCredentialsClient.disableAutoSignIn();

        mCredentialsClient.save(credential).addOnCompleteListener(new EmailLoginSmartLockListener(this));

    }

// auto fill credentials if they exist in smart lock

    void fillCredentials(Credential credential) {
        String username = credential.getId();
        String password = credential.getPassword();
        // Only non-blank values overwrite the fields, so a credential without a password leaves
        // whatever is already typed in that field.
        if(!CommonUtils.isBlank(username)) {
            emailEdit.setText(username);
        }
        if(!CommonUtils.isBlank(password)) {
            passwordEdit.setText(password);
        }

    }

    /**
     * Hides the keyboard first so it does not cover the snackbar. attemptsLeft goes straight to
     * CommonUtils.showSnackbar, and every caller in this class passes 0.
     */
    void showErrorMessage(String message, int attemptsLeft) {
        hideKeyboard();
        View view = findViewById(R.id.myCoordinatorLayout);

        CommonUtils.showSnackbar(context, attemptsLeft, view, message);
    }


    /**
     * needsPermissions is cleared as soon as one permission is not granted, so it stays true only
     * when all are granted, and the method then returns true. Otherwise only the missing ones are
     * requested under code 1000 and false is returned; for example, if just the two location
     * permissions are missing, an array of two is requested.
     */
    boolean requestPermissionsIfNeeded(String[] permissions) {
        boolean needsPermissions = true;
        List<String> permissionsToRequest = new ArrayList<>();

        for (String permission : permissions) {
            if (!(checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)) {
                permissionsToRequest.add(permission);
                needsPermissions = false;
            }
        }

        if (needsPermissions) {
            return true;
        } else {
            String simpleArray[] = new String[permissionsToRequest.size()];
            permissionsToRequest.toArray(simpleArray);

            requestPermissions(simpleArray, 1000);
            return false;
        }
    }

    /**
     * Non-cancelable dialog naming the denied groups. Proceed is handled by ProceedClickListener,
     * which is given the flag, and Exit by DismissAndFinishListener.
     */
    private void showPermissionDialog(String permissionNames, boolean isNeverAskAgainChecked) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_need);
        builder.setMessage(getString(R.string.permission_msg, permissionNames));
        builder.setPositiveButton(R.string.proceed, new ProceedClickListener(this, isNeverAskAgainChecked));
        builder.setNegativeButton(R.string.exit,new DismissAndFinishListener(this));
        builder.setCancelable(false);
        builder.show();

    }

    /**
     * Runs token and endpoint work on the given looper. It holds the context weakly and drops
     * messages once the context is gone. ready records a successful token refresh so later
     * messages skip the refresh.
     */
    public class LoginHandler extends Handler {
        boolean ready = false;
        WeakReference<Context> contextRef;

        public LoginHandler(Context context, Looper l) {
            super(l);
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Context context = contextRef.get();


            if(context == null)
                return;

            // 0 only refreshes the token. INITIALIZE_LOGIN_TOKEN refreshes if needed and then
            // loads all events once ready, and 3 registers the SNS endpoint. A failed refresh
            // leaves ready false, so the next message tries again; other codes are ignored.
            switch(msg.what) {
                case 0:
                    if(!ready) {
                        ready = WebServiceJson.refreshAppToken(context);
                    }
                    break;

                case INITIALIZE_LOGIN_TOKEN:
                    if(!ready) {
                        ready = WebServiceJson.refreshAppToken(context);
                    }

                    if(ready) {
                        eventHistoryManager.loadAllEvents(context, null);
                    }

                    break;

                case 3:
                    WebServiceJson.registerSnsEndpoint(context);
                    break;

            }

        }
    }
}

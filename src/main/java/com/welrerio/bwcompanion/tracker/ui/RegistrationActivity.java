/*
 * Drives a multi-step sign-up screen: the email is first confirmed with a server-issued code, and
 * only then are the phone and password fields opened and a supervisor account created.
 * requestVerificationCode starts GenerateTokenTask or VerifyTokenTask depending on the state of
 * the code field, and the onPostExecute switches of those tasks move the views from one stage to
 * the next. registerUser validates the fields and starts RegisterTask, whose success opens
 * SuccessSplashActivity and finishes this screen. The three tasks share the progressDialog field
 * and change the activity's views and flags directly on the main thread. The profile image path
 * checks runtime permissions before it launches the image picker.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.welrerio.bwcompanion.tracker.utils.ImageUtils;
import com.welrerio.bwcompanion.tracker.utils.PermissionUtils;
import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.sprint.watchmego.R;
import com.theartofdev.edmodo.cropper.CropImage;

import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;
import app.core.wearable.device.state.AppPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends AppCompatActivity {

    /**
     * Requested together before the image picker opens on API 23 and later; hasPermissions asks
     * only for the entries not yet granted.
     */
    private final static String[] permissions = {android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * One watcher instance is attached to both the phone and password fields in initViews, while
     * the email and code fields each get a watcher of their own.
     */
    private TextWatcher textWatcher = new RegistrationTextWatcher3(this);
    SprintEditText emailEditText;
    Resources resources;
    SprintEditText phoneEditText;
    SprintEditText passwordEditText;
    ImageView profileImage;
    Context context;
    /**
     * Cleared when the resend button triggers a request and set back to true when code
     * verification answers 401 or 429; showVerificationDialog reads it to decide whether the
     * resend button starts enabled.
     */
    boolean resendCodeAllowed = true;
    Button registerButton;
    Button verifyEmailButton;
    EditText verificationCodeEditText;
    AlertDialog dialog;
    /**
     * Stays false until VerifyTokenTask gets a 200; initViews passes it to setEnabled, so the
     * phone and password fields start disabled.
     */
    boolean verified;
    private ImageButton verifiedImageButton;
    private Button resendCodeButton;
    private Pattern passwordPattern;
    /**
     * Shared by all three tasks: each onPreExecute replaces it with a new non-cancelable dialog,
     * and the matching onPostExecute dismisses whichever instance the field holds at that point.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the picked or cropped image result to ImageUtils together with this activity's
        // context.
        ImageUtils.handleCropResult(context, requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {

        // Back press does not leave directly; it shows a yes/no dialog whose buttons are wired to
        // listeners that receive this activity.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                context);
        alertDialog.setMessage(R.string.confirm_exit);

        alertDialog.setPositiveButton(getString(R.string.yes_text), new RegistrationFinishListener(this));
        alertDialog.setNegativeButton(getString(R.string.no_text), new DialogDismissListener(this));

        AlertDialog exitdialog = alertDialog.create();
        exitdialog.show();
    }

    public void onChangeContactImageClick(View view) {
        // On API 23 and later, a missing permission makes hasPermissions request it with code 2011
        // and this click ends there; the picker then opens from onRequestPermissionsResult. Older
        // versions go straight to the picker.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!hasPermissions(permissions, 2011)) {
                return;
            }
        }
        launchCropper();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        resources = getResources();
        context = this;
        initViews();
        // Requires lower case, upper case, digit and special character, 8 to 15 characters
        passwordPattern = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[$@$!%*?&#()^+_-])[A-Za-z\\d$@$!%*?&#()^+_-]{8,15}");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();

        if (item_id == android.R.id.home) {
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
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Launches the picker whenever PermissionUtils reports every returned permission as
        // granted; the request code is not checked.
        if (!PermissionUtils.allPermissionsGranted(permissions, grantResults)) {
            return;
        }
        launchCropper();
    }

    /**
     * Checks run in order: network, email, phone, password. An email problem only sets an error
     * and does not return, so a bad email can show together with a phone or password error. The
     * request goes out only if all four checks pass; for example, a blank email with a valid phone
     * and a valid password shows just the email error and sends nothing.
     */
    public void registerUser(View view) {
        String phone_number;
        String email;
        String password;
        // Set only when the email is non-blank and passes isValidEmail; it gates the request at
        // the end of the method.
        boolean emailFlag = false;

        if (!CommonUtils.isNetworkConnected(context)) {
            showMessage(getString(R.string.no_internet), 2);
            return;
        }
        phone_number = phoneEditText.getText();
        email = emailEditText.getText();
        password = passwordEditText.getText();

        if (CommonUtils.isBlank(email)) {
            emailEditText.setError(getString(R.string.error_empty));
        } else if (CommonUtils.isValidEmail(email)) {
            emailFlag = true;
        } else {
            emailEditText.setError(getString(R.string.invalid_email));
        }

        if (CommonUtils.isBlank(phone_number)) {
            phoneEditText.setError(getString(R.string.error_empty));
            return;
        }
        if (!CommonUtils.isValidPhoneNumber(phone_number)) {
            phoneEditText.setError(getString(R.string.error_mobile));
            return;
        }

        // matches() needs the whole text to fit passwordPattern. "Abcdef1!" passes, with lower and
        // upper case, a digit, '!' and 8 characters; "abcdef1!" fails because it has no upper-case
        // letter, and any 16-character password fails on length.
        if (TextUtils.isEmpty(password) || !passwordPattern.matcher(password).matches()) {
            passwordEditText.setError(getString(R.string.registration_error_400_7));
            return;
        }

        if (emailFlag) {
            try {

                // The body holds the email, the fixed type "supervisor", a default name from
                // resources, the phone, the password, and the verification code nested as
                // {"value": code} under "token".
                JSONObject registration = new JSONObject();
                registration.put("email", emailEditText.getText().toString());
                registration.put("type", "supervisor");
                registration.put("name", getString(R.string.default_user_name));
                registration.put("phone", phoneEditText.getText().toString());
                JSONObject tokenInfo = new JSONObject().put("value", verificationCodeEditText.getText().toString());
                registration.put("token", tokenInfo);
                registration.put("password", passwordEditText.getText().toString());
                new RegisterTask(context).execute(registration);

            } catch (JSONException e) {
                // On a JSON error only a log entry is written; no task starts and the user sees no
                // message.
                TrackerLog.error("RegistrationActivity", " JSON object error ");
            }

        }
    }

    /**
     * Serves both the verify button and the resend button. Pressing resend disables further
     * resends until verification answers 401 or 429. Which request goes out depends only on the
     * code field, not on the button: a visible, enabled, non-empty code field starts
     * VerifyTokenTask, and anything else asks GenerateTokenTask for a new code.
     */
    public void requestVerificationCode(View view) {

        if (view.getId() == R.id.resend_code_button)
            resendCodeAllowed = false;

        // Email validity is checked before connectivity, so an invalid email entered while offline
        // shows the verify_email message.
        if (!CommonUtils.isValidEmail(emailEditText.getText())) {
            showMessage(getString(R.string.verify_email), 0);
            return;
        }
        if (!CommonUtils.isNetworkConnected(context)) {
            showMessage(getString(R.string.no_internet), 2);
            return;
        }

        JSONObject info = new JSONObject();
        try {

            // After a successful verification the code field is disabled, and after a 409 from
            // code generation it is hidden, so in both cases this branch can no longer run.
            if (verificationCodeEditText.getVisibility() == View.VISIBLE && verificationCodeEditText.isEnabled() && !TextUtils.isEmpty(verificationCodeEditText.getText())) {
                hideKeyboard();
                info.put("email", emailEditText.getText());
                info.put("token", verificationCodeEditText.getText().toString());
                // Both requests carry the email and type "registration"; only verification adds
                // the typed code as "token".
                info.put("type", "registration");
                new VerifyTokenTask(context).execute(info);
            } else {
                hideKeyboard();
                info.put("email", emailEditText.getText());
                info.put("type", "registration");
                new GenerateTokenTask(context).execute(info);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Starts the pick-image activity from the CropImage library; the result comes back through
     * onActivityResult.
     */
    private void launchCropper() {
        CropImage.startPickImageActivity(this);
    }

    private void hideKeyboard() {
        // Uses the focused view's window token; when no view has focus, nothing is hidden.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sets the first-stage state: the verify button visible but disabled, the code field gone, the
     * resend button disabled and dimmed to 0.8 alpha, phone and password disabled because verified
     * is still false, and the register button disabled. Nothing in this method enables them; the
     * watchers and the editor action listener attached at the end receive this activity.
     */
    private void initViews() {
        emailEditText = findViewById(R.id.email_editText);
        phoneEditText = findViewById(R.id.phone_view);
        passwordEditText = findViewById(R.id.pwd_editText);
        profileImage = findViewById(R.id.profile_image);
        verifyEmailButton = findViewById(R.id.verify_email_button);
        verificationCodeEditText = findViewById(R.id.verification_code_edittext);
        resendCodeButton = findViewById(R.id.resend_code_button);
        verifyEmailButton.setVisibility(View.VISIBLE);
        verifyEmailButton.setEnabled(false);
        verifyEmailButton.setTextColor(getColor(R.color.disabled_text_color));
        verificationCodeEditText.setVisibility(View.GONE);
        resendCodeButton.setEnabled(false);
        resendCodeButton.setAlpha(0.8f);
        emailEditText.setIconAndHint(null, R.drawable.ic_email, R.string.email);
        emailEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        emailEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEditText.attachFocusListener();
        phoneEditText.setIconAndHint(null, R.drawable.ic_mobile, R.string.number_hint_text);
        phoneEditText.setEnabled(verified);
        phoneEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Phone input is numeric only and capped at 25 characters.
        phoneEditText.setMaxLength(25);
        passwordEditText.setIconAndHint(null, R.drawable.ic_password, R.string.pwd);
        passwordEditText.setEnabled(verified);
        verifiedImageButton = findViewById(R.id.verified_imagebutton);
        verifiedImageButton.setVisibility(View.GONE);

        emailEditText.addTextWatcher(new RegistrationTextWatcher(this));
        phoneEditText.addTextWatcher(textWatcher);
        phoneEditText.attachFocusListener();
        passwordEditText.attachFocusListener();
        passwordEditText.addTextWatcher(textWatcher);
        // The code field is a plain EditText, so it takes addTextChangedListener rather than
        // addTextWatcher.
        verificationCodeEditText.addTextChangedListener(new RegistrationTextWatcher2(this));
        registerButton = findViewById(R.id.reg_button);
        registerButton.setEnabled(false);
        emailEditText.requestFocus();
        emailEditText.setOnEditorActionListener(new RegistrationEditorActionListener(this));


    }

    /**
     * A visible verify button marks the first code request: the button is hidden and
     * request_code_description is used, while later calls use resend_code_description. Both are
     * formatted with the email and rendered as HTML. The code field is then shown, cleared of
     * errors and enabled, and the resend button takes its state from resendCodeAllowed.
     */
    public void showVerificationDialog() {
        String verification_code_message;
        if (verifyEmailButton.getVisibility() == View.VISIBLE) {
            verifyEmailButton.setVisibility(View.GONE);
            verification_code_message = String.format(resources.getString(R.string.request_code_description), emailEditText.getText().toString());
        } else {
            verification_code_message = String.format(resources.getString(R.string.resend_code_description), emailEditText.getText().toString());

        }
        verificationCodeEditText.setVisibility(View.VISIBLE);
        updateResendButton(R.string.resend_code, resendCodeAllowed);
        verificationCodeEditText.setError(null);
        verificationCodeEditText.setEnabled(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog);
        builder.setMessage(Html.fromHtml(verification_code_message));
        builder.setTitle(resources.getString(R.string.verify_signup_email_address));
        builder.setPositiveButton(getString(android.R.string.ok), new RegistrationDismissListener(this));
        dialog = builder.create();
        dialog.show();
        // Focus moves to the code field while the dialog is on screen.
        verificationCodeEditText.requestFocus();
    }

    /**
     * Always shows the resend button and hides the verified icon. A stringResId of 0 keeps the
     * current label. Enabled means full alpha and white text; disabled means 0.8 alpha and the
     * disabled text color.
     */
    void updateResendButton(int stringResId, boolean resendAllowed) {
        resendCodeButton.setVisibility(View.VISIBLE);
        verifiedImageButton.setVisibility(View.GONE);
        if (stringResId != 0)
            resendCodeButton.setText(stringResId);
        if (resendAllowed) {
            resendCodeButton.setEnabled(true);
            resendCodeButton.setAlpha(1.0f);
            resendCodeButton.setTextColor(getColor(R.color.white));

        } else {
            resendCodeButton.setEnabled(false);
            resendCodeButton.setAlpha(0.8f);
            resendCodeButton.setTextColor(getColor(R.color.disabled_text_color));

        }
    }

    /**
     * Hides the keyboard, then passes msgLength through to CommonUtils.showSnackbar on the
     * coordinator layout; callers here pass 0 or 2.
     */
    private void showMessage(String text, int msgLength) {
        hideKeyboard();
        CommonUtils.showSnackbar(context, msgLength, findViewById(R.id.myCoordinatorLayout), text);

    }

    /**
     * Returns true only when every permission is already granted. Otherwise it requests only the
     * missing ones and returns false; for example, with camera granted and storage not, only
     * READ_EXTERNAL_STORAGE is requested with the given code.
     */
    private boolean hasPermissions(String[] permissionArrays, int requestCode) {
        List<String> permissions = new ArrayList<>();
        boolean hasPermissions = true;
        for (String permission : permissionArrays) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission);
                hasPermissions = false;
            }
        }
        if (hasPermissions) {
            return true;
        } else {
            String[] mPermissions = new String[permissions.size()];
            permissions.toArray(mPermissions);
            requestPermissions(mPermissions, requestCode);
        }
        return false;
    }

    /**
     * Asks the server to issue an email code by posting the request body to the user URL built for
     * "tokens".
     */
    private class GenerateTokenTask extends AsyncTask<JSONObject, String, TrackerInfo> {
        WeakReference<Context> contextRef;

        public GenerateTokenTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected TrackerInfo doInBackground(JSONObject... data) {
            String url = ServiceUrls.buildUserUrl(contextRef.get(), "tokens");
            // contextRef.get() is read again here; it returns null if the activity has been
            // collected, and that value is passed on as it is.
            return WebServiceJson.postWithLongTimeout(contextRef.get(), url, data[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(contextRef.get(), R.style.AlertDialog);
            progressDialog.setMessage(resources.getString(R.string.wait_progress));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(TrackerInfo trackerInfo) {
            super.onPostExecute(trackerInfo);
            // The dialog is dismissed only while the context is still referenced and the dialog is
            // showing.
            if (contextRef.get() != null && progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();


            int code = trackerInfo.getCode();
            // getSubCode carries the sub-error code. The prefix, code and sub-code are passed to
            // CommonUtils.getErrorMessage together.
            int subErrorCode = trackerInfo.getSubCode();
            switch (code) {
                case 200:
                    // A 200 moves the screen to the code-entry stage.
                    showVerificationDialog();
                    break;
                case 409:
                    // A 409 ends the email stage: after the message, resend is disabled, the code
                    // field is hidden, cleared and disabled, and the verify button is disabled and
                    // greyed, so these controls start no further request.
                    showMessage(CommonUtils.getErrorMessage(context, "gen_token_error_", code, subErrorCode), 0);
                    updateResendButton(R.string.resend_code, false);
                    verificationCodeEditText.setVisibility(View.GONE);
                    verificationCodeEditText.setError(null);
                    verificationCodeEditText.setEnabled(false);
                    verifyEmailButton.setEnabled(false);
                    verifyEmailButton.setTextColor(getColor(R.color.disabled_text_color));

                    break;

                default:
                    // Any other code only shows the mapped message and leaves the views as they
                    // were.
                    showMessage(CommonUtils.getErrorMessage(context, "gen_token_error_", code, subErrorCode), 0);
                    break;

            }
        }
    }

    /**
     * Checks the typed code by posting the email, the code and the type to the verify-token URL.
     */
    private class VerifyTokenTask extends AsyncTask<JSONObject, String, TrackerInfo> {
        WeakReference<Context> contextRef;

        public VerifyTokenTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected TrackerInfo doInBackground(JSONObject... data) {
            String url = ServiceUrls.buildVerifyTokenUrl(contextRef.get());
            TrackerLog.debug("RegistrationActivity", "verifytoken " + url);
            return WebServiceJson.postWithLongTimeout(contextRef.get(), url, data[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(contextRef.get(), R.style.AlertDialog);
            progressDialog.setMessage(resources.getString(R.string.wait_progress));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(TrackerInfo trackerInfo) {
            super.onPostExecute(trackerInfo);


            if (contextRef.get() != null && progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            int code = trackerInfo.getCode();
            int subErrorCode = trackerInfo.getSubCode();
            String verification_code = trackerInfo.getMessage();
            // getRemainingAttempts carries the attempt count for this response. A value of -1 leaves it out
            // of the message.
            int attemptCounter = trackerInfo.getRemainingAttempts();
            switch (code) {
                // A 200 locks the email stage. The success text is also looked up through the
                // verify_token_error_ prefix. updateResendButton makes the resend button visible,
                // so clearing and hiding it has to come after that call. The verified icon is
                // shown, phone and password are enabled, and the email and code fields are greyed
                // and disabled, so the verified email cannot change before registration.
                case 200:
                    verified = true;
                    showMessage(CommonUtils.getErrorMessage(context, "verify_token_error_", code, subErrorCode), 0);
                    updateResendButton(0, true);
                    resendCodeButton.setOnClickListener(null);
                    resendCodeButton.setText("");
                    resendCodeButton.setVisibility(View.GONE);
                    verifiedImageButton.setVisibility(View.VISIBLE);
                    phoneEditText.setEnabled(verified);
                    passwordEditText.setEnabled(verified);
                    verificationCodeEditText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.disabled_text_color));
                    emailEditText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.disabled_text_color));
                    verificationCodeEditText.setEnabled(false);
                    emailEditText.setEnabled(false);
                    phoneEditText.requestFocus();
                    break;
                // 401 and 429 both clear the typed code and re-enable resend, so the user can
                // request a fresh code.
                case 401:
                    resendCodeAllowed = true;
                    updateResendButton(R.string.resend_code, resendCodeAllowed);
                    verificationCodeEditText.setText("");
                    showMessage(CommonUtils.getErrorMessage(context, "verify_token_error_", code, subErrorCode), 0);
                    break;
                case 429:
                    verificationCodeEditText.setText("");
                    resendCodeAllowed = true;
                    updateResendButton(R.string.resend_code, resendCodeAllowed);
                    showMessage(CommonUtils.getErrorMessage(context, "verify_token_error_", code, subErrorCode), 0);
                    break;
                default:
                    // Other codes keep resend disabled under the verify_code label and append the
                    // remaining attempts. With attemptCounter 2, the attempt_counter string
                    // formatted with 2 is added to the message; with -1, a single space is added.
                    String attemps = attemptCounter != -1 ?
                            resources.getString(R.string.attempt_counter, attemptCounter) : " ";
                    verificationCodeEditText.setText("");
                    updateResendButton(R.string.verify_code, false);
                    showMessage(CommonUtils.getErrorMessage(context, "verify_token_error_", code, subErrorCode) + (attemps), 0);
                    break;
            }
        }
    }

    /**
     * Creates the supervisor account through WebServiceJson.createSupervisor on the user URL built
     * for "register".
     */
    private class RegisterTask extends AsyncTask<JSONObject, String, TrackerInfo> {
        WeakReference<Context> contextRef;

        public RegisterTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected TrackerInfo doInBackground(JSONObject... data) {
            String url = ServiceUrls.buildUserUrl(contextRef.get(), "register");
            TrackerLog.debug("RegistrationActivity", "Requesting URL " + url);
            TrackerInfo trackerInfo = WebServiceJson.createSupervisor(contextRef.get(), url, data[0]);
            // The user token from getUgsToken() is stored on the background thread, before
            // onPostExecute runs.
            if (trackerInfo.getCode() == 200) {
                AppPreferences.setCurrentUsrToken(contextRef.get(), trackerInfo.getUgsToken());
            }
            return trackerInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(contextRef.get(), R.style.AlertDialog);
            progressDialog.setMessage(resources.getString(R.string.register_text));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(TrackerInfo trackerInfo) {
            super.onPostExecute(trackerInfo);
            if (contextRef.get() != null && progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();


            int code = trackerInfo.getCode();
            int subErrorCode = trackerInfo.getSubCode();
            String userName = trackerInfo.getMessage();
            switch (code) {
                case 200:
                    // On a 200 the success screen gets the action LAUNCH_FROM_REGISTRATION with
                    // the password and email as extras, an "action_finish_activity" local
                    // broadcast goes to any registered receivers, and this activity finishes.
                    Intent i = new Intent(contextRef.get(), SuccessSplashActivity.class);
                    i.setAction("LAUNCH_FROM_REGISTRATION");
                    i.putExtra("key_new_password", passwordEditText.getText().toString());
                    i.putExtra("email", emailEditText.getText().toString());
                    startActivity(i);
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("action_finish_activity"));
                    finish();
                    break;
                default:
                    // Failures map through the registration_error_ prefix and keep the screen open
                    // with its entered values.
                    showMessage(CommonUtils.getErrorMessage(context, "registration_error_", code, subErrorCode), 0);
            }
        }
    }


}

/*
 * Runs the password-reset screen, which is opened with an email extra: the user types a
 * verification code into five fields and a new password twice, submitPasswordReset checks them and
 * posts them with ResetPasswordTask, and the resend text asks for a new code with
 * SendResetLinkTask. Small listener classes in the package hold the activity and read or change
 * its package-private views and drawables, so they depend on onCreate having bound and loaded
 * them. Both tasks share the one progressDialog field, and a 200 reply to the reset opens
 * SuccessSplashActivity and finishes this screen.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.sprint.watchmego.R;

import app.connection.ServiceUrls;
import app.connection.TrackerInfo;
import app.connection.WebServiceJson;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPwdActivity extends AppCompatActivity
{

    /**
     * Replaces the default back action with a yes/no confirmation, so leaving the reset flow needs
     * an explicit answer. The yes button is wired to FinishOnClickListener and the no button to
     * DismissOnClickListener.
     */
    @Override
    public void onBackPressed()
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setMessage(R.string.confirm_exit_forgot_password);
        builder.setPositiveButton(getString(R.string.yes_text), new FinishOnClickListener(this));
        builder.setNegativeButton(getString(R.string.no_text), new DismissOnClickListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd);
        context = this;
        resources = getResources();
        toolbar = (Toolbar) findViewById(R.id.forgot_pwd_toolbar);
        toolbar.setTitle(getString(R.string.forgot_pwd_toolbar_text));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        email = getIntent().getStringExtra("email");
        // Full-match rule for the new password, applied only when the build flag is on: 8 to 15
        // characters from letters, digits and the listed symbols, with at least one lowercase
        // letter, one uppercase letter, one digit and one listed symbol. For example "Abcdef1!"
        // passes, while "abcdef1!" fails because it has no uppercase letter.
        passwordPattern = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)"
                        + "(?=.*[$@$!%*?&#()^+_-])"
                        + "[A-Za-z\\d$@$!%*?&#()^+_-]{8,15}");
        // bindViews runs first and attaches listeners that later use the drawables loaded next.
        bindViews();
        loadDrawables();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        // The toolbar up arrow goes through onBackPressed, so it shows the same exit confirmation.
        case android.R.id.home: // Back button
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Hides the soft keyboard using the focused view's window token; when no view has focus there
     * is no token, and the call is skipped.
     */
    final void hideKeyboard()
    {
        View view = getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    final Typeface getLightTypeface()
    {
        return Typeface.create(getString(R.string.typeface_serif_light), Typeface.NORMAL);
    }

    private void loadDrawables()
    {
        edittextDisabledBg = resources.getDrawable(R.drawable.edittext_disabled_shape, context.getTheme());
        edittextEnabledBg = resources.getDrawable(R.drawable.edittext_enabled_shape, context.getTheme());
        passwordDisabledIcon = resources.getDrawable(R.drawable.ic_ugs_passward_disable, context.getTheme());
        passwordEnabledIcon = resources.getDrawable(R.drawable.ic_ugs_passward_enable, context.getTheme());
        buttonBg = resources.getDrawable(R.drawable.buttonshape, context.getTheme());
        buttonDisabledBg = resources.getDrawable(R.drawable.buttonshape_disabled, context.getTheme());
    }

     /**
      * Looks up every view, fills in the email label and wires the listeners: the shared focus
      * listener on all seven inputs, a text watcher on each code field, key listeners on code
      * fields two to five, watchers on both password fields, and the click listeners for reset and
      * resend.
      */
     private void bindViews()
    {
        resendCodeText = (TextView) findViewById(R.id.resend_code_text);
        emailText = (TextView) findViewById(R.id.email_text);
        emailText.setText(email);
        verifyCodeOne = (EditText) findViewById(R.id.verify_code_one);
        verifyCodeTwo = (EditText) findViewById(R.id.verify_code_two);
        verifyCodeThree = (EditText) findViewById(R.id.verify_code_three);
        verifyCodeFour = (EditText) findViewById(R.id.verify_code_four);
        verifyCodeFive = (EditText) findViewById(R.id.verify_code_five);
        newPwdEditText = (EditText) findViewById(R.id.new_pwd_edit_text);
        newPwdEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                        | InputType.TYPE_CLASS_TEXT);
        newPwdEditText.setTypeface(getLightTypeface());
        reenterPwdEditText = (EditText) findViewById(R.id.reenter_pwd_edit_text);
        reenterPwdEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                        | InputType.TYPE_CLASS_TEXT);
        reenterPwdEditText.setTypeface(getLightTypeface());
        showNewPwdButton = (ImageButton) findViewById(R.id.show_new_pwd_button);
        showReenterPwdButton = (ImageButton) findViewById(R.id.show_reenter_pwd_button);
        resetPwdButton = (Button) findViewById(R.id.reset_pwd_button);
        showNewPwdButton.setOnClickListener(clickListener);
        showReenterPwdButton.setOnClickListener(clickListener);
        // The show/hide buttons start invisible but still keep their layout space.
        showNewPwdButton.setVisibility(View.INVISIBLE);
        showReenterPwdButton.setVisibility(View.INVISIBLE);
        verifyCodeOne.setOnFocusChangeListener(focusListener);
        verifyCodeTwo.setOnFocusChangeListener(focusListener);
        verifyCodeThree.setOnFocusChangeListener(focusListener);
        verifyCodeFour.setOnFocusChangeListener(focusListener);
        verifyCodeFive.setOnFocusChangeListener(focusListener);
        newPwdEditText.setOnFocusChangeListener(focusListener);
        reenterPwdEditText.setOnFocusChangeListener(focusListener);
        verifyCodeOne.addTextChangedListener(new VerifyCodeOneWatcher(this));
        verifyCodeTwo.setOnKeyListener(new DeleteKeyFocusListener(this));
        verifyCodeTwo.addTextChangedListener(new VerifyCodeTwoWatcher(this));
        verifyCodeThree.setOnKeyListener(new ForgotPwdKeyListener(this));
        verifyCodeThree.addTextChangedListener(new VerifyCodeThreeWatcher(this));
        verifyCodeFour.setOnKeyListener(new ForgotPwdKeyListener2(this));
        verifyCodeFour.addTextChangedListener(new VerifyCodeFourWatcher(this));
        verifyCodeFive.setOnKeyListener(new ForgotPwdDeleteKeyListener(this));
        verifyCodeFive.addTextChangedListener(new VerifyCodeFiveWatcher(this));
        newPwdEditText.addTextChangedListener(new NewPwdWatcher(this));
        reenterPwdEditText.addTextChangedListener(new ReenterPwdWatcher(this));
        resetPwdButton.setOnClickListener(new ResetPasswordClickListener(this));
        resendCodeText.setOnClickListener(new ForgotPasswordClickListener(this));
    }

    /**
     * Checks the inputs in a fixed order and stops at the first failure, putting an error on the
     * failing field and focusing it. The order is: any blank code part, a new password shorter
     * than 8, a re-entry shorter than 8, a mismatch, and then the pattern, which is checked only
     * when the flag is on.
     */
    public void submitPasswordReset()
    {
        String verifyCode[] = {verifyCodeOne.getText().toString(), verifyCodeTwo.getText().toString(), verifyCodeThree.getText().toString(),
                verifyCodeFour.getText().toString(), verifyCodeFive.getText().toString()};
        String newPassword = newPwdEditText.getText().toString();
        String reEnteredPassword = reenterPwdEditText.getText().toString();
        // All five parts must be non-blank, and the error always goes on the fifth field,
        // whichever part is empty.
        if(CommonUtils.isBlank(verifyCode[0]) || CommonUtils.isBlank(verifyCode[1]) || CommonUtils.isBlank(verifyCode[2])
                || (CommonUtils.isBlank(verifyCode[3]) || CommonUtils.isBlank(verifyCode[4])))
        {
            verifyCodeFive.setError(getString(R.string.error_empty));
            verifyCodeFive.requestFocus();
        }
        else if(CommonUtils.isBlank(newPassword) || newPassword.length() < 8)
        {
            newPwdEditText.setError(getString(R.string.error_pwd_length));
            newPwdEditText.requestFocus();
        }
        else if(CommonUtils.isBlank(reEnteredPassword) || reEnteredPassword.length() < 8)
        {
            reenterPwdEditText.setError(getString(R.string.error_pwd_length));
            reenterPwdEditText.requestFocus();
        }
        else if(!newPassword.equals(reEnteredPassword))
        {
            reenterPwdEditText.setError(getString(R.string.pwd_match_error_toast_msg));
            reenterPwdEditText.requestFocus();
        }
        else if(resources.getBoolean(R.bool.isSprintBuild) && !(passwordPattern.matcher(newPassword).matches()))
        {
            newPwdEditText.requestFocus();
            newPwdEditText.setError(getString(R.string.registration_error_400_7));
        }
        else
        {
            try
            {
                // Joins the parts in field order, so "1","2","3","4","5" gives "12345", which is
                // sent both as recovery_token and as token.value.
                StringBuilder sb = new StringBuilder(verifyCode[0]);
                sb.append(verifyCode[1]).append(verifyCode[2]).append(verifyCode[3]).append(verifyCode[4]);
                JSONObject token = new JSONObject();
                token.put("value", sb.toString());
                JSONObject requestObject = new JSONObject();
                requestObject.put("email", email);
                // The same new password goes under both newPassword and password, and the
                // re-entry, already checked as equal, goes under confirmPassword.
                requestObject.put("newPassword", newPassword);
                requestObject.put("password", newPassword);
                requestObject.put("confirmPassword", reEnteredPassword);
                requestObject.put("recovery_token", sb.toString());
                requestObject.put("token", token);
                new ResetPasswordTask(context).execute(requestObject);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the keyboard, then passes the type and text to CommonUtils.showSnackbar, anchored on
     * the screen's coordinator layout. Callers pass 2 for success and offline messages and 0 for
     * server errors.
     */
    final void showMessage(String toastMsg, int type)
    {
        hideKeyboard();
        CommonUtils.showSnackbar(context, type, findViewById(R.id.fp_my_coordinate_layout), toastMsg);
    }


    Context context;
    private Toolbar toolbar;
    TextView emailText;
    EditText newPwdEditText;
    EditText reenterPwdEditText;
    ImageButton showNewPwdButton;
    ImageButton showReenterPwdButton;
    private Button resetPwdButton;
    private TextView resendCodeText;
    EditText verifyCodeOne;
    EditText verifyCodeTwo;
    EditText verifyCodeThree;
    EditText verifyCodeFour;
    EditText verifyCodeFive;
    Drawable edittextDisabledBg;
    Drawable edittextEnabledBg;
    Drawable passwordDisabledIcon;
    Drawable passwordEnabledIcon;
    private Drawable buttonBg;
    private Drawable buttonDisabledBg;
    String email;
    private Resources resources;
    /**
     * A single dialog shared by both tasks: each onPreExecute replaces it with a new,
     * non-cancelable one, and each onPostExecute dismisses whatever it holds at that point.
     */
    private ProgressDialog progressDialog;
    private Pattern passwordPattern;
    /**
     * These are field initializers, so they run when the activity is constructed, before onCreate,
     * which lets bindViews attach them; each listener keeps a reference to this activity.
     */
    private android.view.View.OnFocusChangeListener focusListener= new PasswordFocusListener(this);
    private android.view.View.OnClickListener clickListener = new PasswordToggleClickListener(this);



    /**
     * Posts the resend-code request off the main thread and reports the outcome in a snackbar. It
     * holds the context through a WeakReference and uses the outer activity's dialog, resources
     * and showMessage.
     */
    class SendResetLinkTask extends AsyncTask<JSONObject, String, TrackerInfo>
    {
        WeakReference<Context> contextRef;
        public SendResetLinkTask(Context context)
        {
            contextRef = new WeakReference<>(context);
        }
        @Override
        protected TrackerInfo doInBackground(JSONObject... params)
        {
            String webUrl = ServiceUrls.buildTokensUrl(contextRef.get());
            return WebServiceJson.postJson(contextRef.get(), webUrl, params[0]);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setMessage(resources.getString(R.string.forgot_pwd_dialog_title));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(TrackerInfo result)
        {
            super.onPostExecute(result);
            // Dismisses the dialog only if the context is still referenced and the dialog is
            // showing; a null result then returns without any message.
            if (contextRef.get() != null && progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if(result == null)
                return;
            int statusCode = result.getStatusCode();
            String errorId = result.getMessage();
            int attemptCount = result.getSubCode();
            // A 200 shows the link-sent message; any other status shows a message only when the
            // reply's message is non-blank. That text is built by CommonUtils.getErrorMessage from
            // the gen_token_error_ prefix, the status code and the sub code.
            if(statusCode == 200)
                showMessage(getString(R.string.forgot_pwd_link_msg), 2);
            else
            {
                if(!CommonUtils.isBlank(errorId))
                {
                    String errorMsg = CommonUtils.getErrorMessage(context,"gen_token_error_", statusCode, attemptCount);
                    showMessage(errorMsg, 0);
                }
            }
        }
    }

    /**
     * Posts the reset request with WebServiceJson.postJsonParsed to the reset-password URL and
     * acts on the reply.
     */
    private class ResetPasswordTask extends AsyncTask<JSONObject, String, TrackerInfo>
    {
        WeakReference<Context> contextRef;

        public ResetPasswordTask(Context context)
        {
            contextRef = new WeakReference<>(context);
        }
        @Override
        protected TrackerInfo doInBackground(JSONObject... params)
        {
            String webUrl = ServiceUrls.buildResetPasswordUrl(contextRef.get());
            return WebServiceJson.postJsonParsed(contextRef.get(), webUrl, params[0]);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setMessage(resources.getString(R.string.reset_pwd_dialog_title));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(TrackerInfo result)
        {
            super.onPostExecute(result);
            // A cleared context returns before anything else, so the dialog is left as it is and
            // no navigation happens.
            if(contextRef.get() == null)
                return;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if(result == null)
                return;
            int statusCode = result.getStatusCode();
            String responseId = result.getMessage();
            int attemptCount = result.getSubCode();
            // On 200 the new password is read again from the field and passed, with the email, to
            // SuccessSplashActivity under the LAUNCH_FROM_FORGOT_PASSWORD action. The call to
            // finish then removes this screen.
            if(statusCode == 200)
            {
                Intent intent = new Intent(getApplicationContext(), SuccessSplashActivity.class);
                intent.setAction("LAUNCH_FROM_FORGOT_PASSWORD");
                intent.putExtra("key_new_password", newPwdEditText.getText().toString());
                intent.putExtra("email", email);
                startActivity(intent);
                finish();
            }
            else
            {
                if(!CommonUtils.isBlank(responseId))
                {
                    // A remaining-attempts value of -1 leaves a single space as the suffix. Any
                    // other value is formatted with attempt_counter and appended to the error text
                    // built from the reset_password_error_ prefix.
                    String attemptText = " ";
                    if(result.getRemainingAttempts() != -1)
                        attemptText = resources.getString(R.string.attempt_counter,result.getRemainingAttempts());
                    String errorMsg = CommonUtils.getErrorMessage(context,"reset_password_error_", statusCode, attemptCount)
                                    + attemptText;
                    showMessage(errorMsg, 0);
                }
            }
        }
    }
}

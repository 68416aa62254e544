/*
 * Help screen whose click handler first checks for a network connection and then, by view id,
 * starts a feedback email, opens a web page in WebViewActivity, shows the right-to-know dialog or
 * starts RequestDeleteActivity. When offline it shows only a no-internet snackbar on rootView.
 * SubmitRightToKnowTask asks the server for a data export and stores its progress dialog in
 * rightToKnowDialog, which onDestroy dismisses.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.connection.WebServiceJson;

import com.welrerio.bwcompanion.tracker.utils.AnalyticsLogger;
import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;

import java.lang.ref.WeakReference;

public class HelpActivity extends AppCompatActivity
{

    /**
     * The network check comes before every branch, so even opening the delete screen needs a
     * connection; ids not in the switch do nothing.
     */
    public void handleOnClickView(View v)
    {
        if(CommonUtils.isNetworkConnected(this))
        {
            switch (v.getId())
            {
                case R.id.feedback_text:
                    sendFeedbackEmail(getResources().getString(R.string.feedback_email_header));
                    break;
                case R.id.privacy_policy:
                    openWebPage(getString(R.string.privacy_policy),
                                    getString(R.string.privacy_web_link));
                    break;
                case R.id.terms_policy:
                    openWebPage(getString(R.string.terms_policy),
                                    getString(R.string.terms_web_link));
                    break;
                case R.id.support:
                    openWebPage(getString(R.string.support),
                                    getString(R.string.support_web_link));
                    break;
                case R.id.right_to_know:
                    showRightToKnowDialog();
                    break;
                case R.id.request_to_delete:
                    startActivity(new Intent(this, RequestDeleteActivity.class));
                    break;
            }
        }
        else
            Snackbar.make(rootView, getString(R.string.no_internet), Snackbar.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_help_activity);
        context = this;
        // rootView must be set before any snackbar, including the offline notice just below.
        rootView = findViewById(R.id.root_layout);
        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.help_text));
        }
        // This check only warns when the screen opens; each tap is checked again in
        // handleOnClickView.
        if(!CommonUtils.isNetworkConnected(context))
            Snackbar.make(rootView, getString(R.string.no_internet), Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home: // Back button
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dismisses a still-showing export dialog before the activity goes, so it is not left attached
     * to a destroyed window, and then clears the reference.
     */
    @Override
    protected void onDestroy()
    {
        if (rightToKnowDialog != null && rightToKnowDialog.isShowing())
            rightToKnowDialog.dismiss();
        rightToKnowDialog = null;
        super.onDestroy();
    }

    /**
     * Hands the title and URL to WebViewActivity under the extra_title and extra_web_url keys.
     */
    private void openWebPage(String title, String webUrl)
    {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("extra_title", title);
        intent.putExtra("extra_web_url", webUrl);
        startActivity(intent);
    }

    /**
     * Checks the connection again before asking. OK is wired to HelpRetryListener, and Cancel has
     * no listener, so it only closes the dialog.
     */
    private void showRightToKnowDialog()
    {
        if(!CommonUtils.isNetworkConnected(context))
        {
            Snackbar.make(rootView, getString(R.string.no_internet), Snackbar.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.right_to_know));
        builder.setMessage(getString(R.string.right_to_know_dialog));
        builder.setPositiveButton(getString(R.string.ok),
                        new HelpRetryListener(this));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.create().show();
    }

    // Sending Feedback in the form of Mail.
    private void sendFeedbackEmail(String subject)
    {
        String version = CommonUtils.readVersionName(this);
        String address = getString(R.string.help_email_id);
        String message= "";
        Intent intent;
        String mailTo;
        String subjectPart;
        String body;

        // The body lists the app version, OS release and device model, joined with HTML line
        // breaks.
        message = getString(R.string.help_app_version, version) + "<br/>"
                        + getString(R.string.help_os_version, Build.VERSION.RELEASE) + "<br/>"
                        + getString(R.string.help_device_model,Build.MODEL);

        // The result is mailto:address?subject=...&body=...
        // ACTION_SENDTO with a mailto URI offers only apps that handle that scheme.
        mailTo = "mailto:" + address;
        // The subject gets " :" appended, so "Feedback" becomes "Feedback :" in the URI.
        subjectPart = "?subject="+subject+" :";
        body = "&body="+message;
        intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(mailTo+subjectPart+body));
        try
        {
            startActivity(Intent.createChooser(intent,
                            getResources().getString(R.string.help_email_chooser_title)));
        }
        catch(ActivityNotFoundException e)
        {
            // Without an app for the mailto URI the chooser launch throws; the exception message
            // goes to AnalyticsLogger, and nothing is shown to the user.
            new AnalyticsLogger().logExceptionEvent(this, e.getMessage());
            e.printStackTrace();
        }
    }

    View rootView;
    Context context;
    /**
     * Holds the export task's progress dialog so that onDestroy can dismiss it; it is null before
     * one is shown and after destroy.
     */
    ProgressDialog rightToKnowDialog;

    /**
     * Runs WebServiceJson.requestDataExport on a background thread with a weakly held context and
     * reports the Boolean result in a snackbar.
     */
    class SubmitRightToKnowTask extends AsyncTask<Void, Void, Boolean>
    {
        WeakReference<Context> contextRef;
        ProgressDialog progressDialog;
        public SubmitRightToKnowTask(Context context)
        {
            contextRef = new WeakReference<>(context);
        }
        @Override
        protected Boolean doInBackground(Void... params)
        {
            return WebServiceJson.requestDataExport(contextRef.get());
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setTitle(getString(R.string.please_wait));
            progressDialog.setMessage(getString(R.string.loading_rtk_text));
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Publishing the dialog to the activity lets onDestroy close it if the screen goes
            // away during the request.
            rightToKnowDialog = progressDialog;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // The message defaults to unknown_error and switches to request_to_know_submit only
            // when the export call returned true.
            String errorMsg = getString(R.string.unknown_error);
            if(result)
                errorMsg = getString(R.string.request_to_know_submit);
            Snackbar.make(rootView, errorMsg, Snackbar.LENGTH_SHORT).show();
        }
    }

}

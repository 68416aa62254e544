/*
 * Lets the user ask the server to delete their data. Tapping the message text goes to a click
 * listener that receives this activity. showDeleteConfirmDialog checks connectivity and shows a
 * confirmation whose OK button is handled by another listener that receives this activity.
 * DeleteRequestTask calls WebServiceJson.requestDataDeletion off the main thread behind a progress
 * dialog and reports the outcome in a snackbar on rootLayout.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;

import app.connection.WebServiceJson;

import java.lang.ref.WeakReference;

public class RequestDeleteActivity extends AppCompatActivity {

    Context context;
    LinearLayout rootLayout;
    private TextView messageTextView;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_delete_request);
        context = this;
        // The action bar may be absent, so the title and the up arrow are set only when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.request_to_delete));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        rootLayout = findViewById(R.id.root_layout);
        messageTextView = findViewById(R.id.msg1);
        messageTextView.setOnClickListener(new RequestDeleteClickListener(this));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int item_id = item.getItemId();

        if (item_id == android.R.id.home) {
            // The up arrow goes through onBackPressed, so it behaves like the back key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    final void showDeleteConfirmDialog() {

        // When offline, only a short snackbar appears and no dialog is built.
        if (!CommonUtils.isNetworkConnected(context)) {
            Snackbar.make(rootLayout, getString(R.string.no_internet), Snackbar.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.request_to_delete));
        builder.setMessage(getString(R.string.delete_device_dialog));

        builder.setPositiveButton(getString(R.string.ok),
                new RequestDeleteConfirmListener(this));
        // A null listener means Cancel simply dismisses the dialog.
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.create()
                .show();
    }

    /**
     * Each task instance keeps its own progress dialog instead of sharing an activity field.
     */
    class DeleteRequestTask extends AsyncTask<Void, Void, Boolean> {

        WeakReference<Context> contextRef;
        ProgressDialog progressDialog;

        public DeleteRequestTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }


        @Override
        protected Boolean doInBackground(Void... voids) {
            // The Boolean result decides the snackbar text in onPostExecute.
            return WebServiceJson.requestDataDeletion(contextRef.get());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setTitle(getString(R.string.please_wait));
            progressDialog.setMessage(getString(R.string.loading_rtk_text));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // The text defaults to unknown_error and is replaced by request_to_know_submit only
            // when status is true.
            String text = getString(R.string.unknown_error);
            if (status)
                text =  getString(R.string.request_to_know_submit);
            Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT).show();
        }

    }
}

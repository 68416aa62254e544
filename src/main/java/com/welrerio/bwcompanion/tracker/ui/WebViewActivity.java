/*
 * Shows a web page: onCreate takes the optional "extra_title" and "extra_web_url" extras, shows a
 * loading dialog, enables JavaScript, hands page events to a WebPageViewClient given this
 * activity, and then loads the URL. onDestroy dismisses the dialog if it is still showing.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.sprint.watchmego.R;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Kept in a field so onDestroy can dismiss the dialog if it is still up when the activity
     * ends.
     */
    ProgressDialog progressDialog;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_geofence);
        String url = null;
        if (getIntent() != null){
            if(getSupportActionBar() != null){
                // The title and Up arrow are set only when a title extra is present; without one
                // there is no Up button.
                if(getIntent().hasExtra("extra_title")){
                    getSupportActionBar().setTitle(getIntent().getStringExtra("extra_title"));
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
            if(getIntent().hasExtra("extra_web_url")){
                url = getIntent().getStringExtra("extra_web_url");
            }
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.text_loading));
        // Cancelable, so back closes the dialog; nothing here stops the page load when that
        // happens.
        progressDialog.setCancelable(true);
        progressDialog.show();
        WebView webView = (WebView) findViewById(R.id.about_geofence_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new WebPageViewClient(this));
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Loads the address from the Url intent extra into a WebView, after clearing its cache, with
 * JavaScript enabled and custom view and chrome clients; up navigation just finishes the screen.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.sprint.watchmego.R;

public class TermsAndConditionsActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_and_conditions);
        Intent intent = getIntent();
        String url = intent.getStringExtra("Url");
        // getActionBar is dereferenced directly, so the theme must provide an action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        webView = (WebView) findViewById(R.id.webview);
        webView.clearCache(true);
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new TermsWebViewClient(TermsAndConditionsActivity.this));
        webView.setWebChromeClient(new TermsWebChromeClient(TermsAndConditionsActivity.this));
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }
}

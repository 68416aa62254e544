/*
 * WebViewClient for WebViewActivity that closes its progress dialog when a page finishes or fails
 * to load, guarding against a null or already hidden dialog. Every requested URL is loaded again
 * in the same WebView and reported as handled.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebPageViewClient extends WebViewClient {

    final WebViewActivity activity;

    WebPageViewClient(WebViewActivity webViewActivity) {
        activity = webViewActivity;
    }

    @Override
    public void onPageFinished(WebView webview, String s) {
        if (activity.progressDialog != null && activity.progressDialog.isShowing())
            activity.progressDialog.dismiss();
    }

    @Override
    public void onReceivedError(WebView webview, int i, String s, String s1) {
        if (activity.progressDialog != null && activity.progressDialog.isShowing())
            activity.progressDialog.dismiss();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String s) {
        webview.loadUrl(s);
        return true;
    }
}

package com.welrerio.bwcompanion.tracker.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * <p> Sets the activity title to the page title once the web content has loaded.</p>
 */
class TermsWebViewClient extends WebViewClient
{
    final TermsAndConditionsActivity termsActivity;
    TermsWebViewClient(TermsAndConditionsActivity activity) {
        super();
        termsActivity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        // Runs for every finished page, so the title follows whichever page was loaded last.
        termsActivity.setTitle(view.getTitle());
    }
}

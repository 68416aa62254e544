package com.welrerio.bwcompanion.tracker.ui;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.sprint.watchmego.R;

/**
 * <p> This class is responsible for managing the loading progress of the web content.</p>
 */
class TermsWebChromeClient extends WebChromeClient
{
    final TermsAndConditionsActivity termsActivity;
    TermsWebChromeClient(TermsAndConditionsActivity activity) {
        super();
        termsActivity = activity;
    }

    /**
     * Progress from the WebView goes straight into progress_bar; the bar is looked up on every
     * call and never hidden here.
     */
    @Override
    public void onProgressChanged(WebView view, int progress)
    {
        ((ProgressBar) termsActivity.findViewById(R.id.progress_bar)).setProgress(progress);
    }
}

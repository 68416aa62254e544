/*
 * Click handler on the watch setup screen that opens TermsAndConditionsActivity. It passes a fixed
 * web page address under the extra key Url for that activity to use.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.Intent;
import android.view.View;

class TermsClickListener implements View.OnClickListener
{
    final WatchSetupActivity activity;

    TermsClickListener(WatchSetupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.startActivity(new Intent(activity.context, TermsAndConditionsActivity.class)
                .putExtra("Url", "https://www.carrier.example/en/shop/hotspots/companion.html"));
    }
}

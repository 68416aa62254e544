/*
 * Handles the resend-code tap on the forgot-password screen. When offline it hides the keyboard
 * and shows the no-internet message; otherwise it builds a reset_password request for the screen's
 * email and runs the activity's SendResetLinkTask.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.View;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.sprint.watchmego.R;

import org.json.JSONException;
import org.json.JSONObject;

class ForgotPasswordClickListener implements View.OnClickListener
{
    final ForgotPwdActivity activity;

    ForgotPasswordClickListener(ForgotPwdActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            if(!CommonUtils.isNetworkConnected(activity.getApplicationContext()))
            {
                activity.hideKeyboard();
                activity.showMessage(activity.getString(R.string.no_internet), 2);
            }
            else
            {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("email", activity.email);
                jsonObject.put("type","reset_password");
                // SendResetLinkTask is an inner class, so it is created through the activity
                // instance, and the JSON reaches doInBackground as params[0].
                activity.new SendResetLinkTask(activity.context).execute(jsonObject);
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }
}

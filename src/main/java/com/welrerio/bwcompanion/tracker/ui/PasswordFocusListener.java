/*
 * Shared focus listener of the forgot-password screen: it gives the focused password field the
 * enabled background and the other password field the disabled one. Losing focus, or focus on any
 * other view such as the code fields, changes nothing.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.View;

import com.sprint.watchmego.R;

class PasswordFocusListener implements View.OnFocusChangeListener
{
    final ForgotPwdActivity activity;

    PasswordFocusListener(ForgotPwdActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if(hasFocus)
        {
            switch(v.getId())
            {
            case R.id.new_pwd_edit_text:
                activity.newPwdEditText.setBackground(activity.edittextEnabledBg);
                activity.reenterPwdEditText.setBackground(activity.edittextDisabledBg);
                break;
            case R.id.reenter_pwd_edit_text:
                activity.reenterPwdEditText.setBackground(activity.edittextEnabledBg);
                activity.newPwdEditText.setBackground(activity.edittextDisabledBg);
                break;
            default:
                break;
            }
        }
    }
}

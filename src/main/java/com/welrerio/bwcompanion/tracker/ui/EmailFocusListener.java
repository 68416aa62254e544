/*
 * Validates the login email when its field loses focus, showing an error and turning the
 * forgot-password button on or off; when the field regains focus, its enabled style is restored.
 * It reaches directly into EmailLoginActivity's emailEdit and forgotPasswordButton fields.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.view.View;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.sprint.watchmego.R;

class EmailFocusListener implements View.OnFocusChangeListener {
    final EmailLoginActivity activity;

    EmailFocusListener(EmailLoginActivity emailLoginActivity) {
        activity = emailLoginActivity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        if(!hasFocus) {

            // The disabled style is applied whenever any view using this listener loses focus, but
            // only the view with id editText is validated.
            activity.emailEdit.applyDisabledStyle();

            int viewId = view.getId();

            if(viewId == R.id.editText) {

                String text = activity.emailEdit.getText();
                String string = activity.getString(R.string.error_empty);

                if (CommonUtils.isBlank(text)) {

                    // A blank email shows error_empty but leaves the forgot-password button
                    // unchanged.
                    activity.emailEdit.setError(string);
                } else if(!CommonUtils.isValidEmail(text)) {

                    activity.emailEdit.setError(activity.getString(R.string.invalid_email));
                    activity.forgotPasswordButton.setEnabled(false);
                } else {

                    activity.forgotPasswordButton.setEnabled(true);
                }
            }

        } else {

            activity.emailEdit.applyEnabledStyle();
        }
    }
}

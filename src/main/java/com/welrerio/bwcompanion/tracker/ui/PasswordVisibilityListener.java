/*
 * Toggles whether a SprintEditText shows its password, flipping between a password transformation
 * and none. The shared passwordToggleEnabled flag records the current state, and the icon is
 * changed to match it.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

import com.sprint.watchmego.R;

/**
 * ClickListener for the SprintEditText to toggle the password visibility
 */
class PasswordVisibilityListener implements View.OnClickListener
{
    final SprintEditText editText;
    PasswordVisibilityListener(SprintEditText editText)
    {
        this.editText = editText;
    }

    @Override
    public void onClick(View v) {
        // A true flag means the text is currently visible, so the click masks it again and clears
        // the flag; otherwise the click removes masking and sets the flag.
        if (editText.passwordToggleEnabled) {
            editText.editText.setTransformationMethod(
                    new PasswordTransformationMethod());
            editText.passwordToggleIcon.setImageResource(R.drawable.ic_ugs_passward_disable);
            editText.passwordToggleEnabled = false;
        }
        else
        {
            editText.editText.setTransformationMethod(null);
            editText.passwordToggleIcon.setImageResource(R.drawable.ic_ugs_passward_enable);
            editText.passwordToggleEnabled = true;
        }
        // Changing the transformation can move the cursor, so it is placed back at the end of the
        // text.
        editText.editText.setSelection(editText.editText.getText().length());
    }
}

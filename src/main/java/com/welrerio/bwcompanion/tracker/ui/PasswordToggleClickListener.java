/*
 * Shows or hides the text of the new-password and re-enter-password fields on the forgot-password
 * screen when their eye buttons are pressed. Each branch reads the field's current input type to
 * choose the opposite state and swaps the button icon to match. It then reapplies the light
 * typeface after the input-type change and puts the cursor back at the end of the text. A blank
 * field is left unchanged, and clicks from any other view are ignored.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.text.InputType;
import android.view.View;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.sprint.watchmego.R;

class PasswordToggleClickListener implements View.OnClickListener
{
    final ForgotPwdActivity forgotPwdActivity;
    PasswordToggleClickListener(ForgotPwdActivity activity) {
        forgotPwdActivity = activity;
    }
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.show_new_pwd_button:
                String newPassword = forgotPwdActivity.newPwdEditText.getText().toString();
                // Toggling an empty or blank field does nothing, so its icon and input type stay
                // as they are.
                if (CommonUtils.isBlank((CharSequence) newPassword))
                {
                    return;
                }

                // toggle the password visibility based on existing input type
                if (forgotPwdActivity.newPwdEditText.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD)
                {
                    forgotPwdActivity.showNewPwdButton.setImageDrawable(forgotPwdActivity.passwordDisabledIcon);
                    forgotPwdActivity.newPwdEditText.setInputType
                            (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                else
                {
                    forgotPwdActivity.showNewPwdButton.setImageDrawable(forgotPwdActivity.passwordEnabledIcon);
                    forgotPwdActivity.newPwdEditText.setInputType
                            (InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                // The typeface is reapplied after the input-type change, and the cursor is placed
                // after the last character of the text read before the change.
                forgotPwdActivity.newPwdEditText.setTypeface(forgotPwdActivity.getLightTypeface());
                forgotPwdActivity.newPwdEditText.setSelection(newPassword.length());
                break;

            case R.id.show_reenter_pwd_button:
                String reEnterPassword = forgotPwdActivity.reenterPwdEditText.getText().toString();
                // The same blank check and toggle as for the new-password field, applied to the
                // re-enter field and its button.
                if (CommonUtils.isBlank((CharSequence) reEnterPassword))
                {
                    return;
                }

                // toggle the password visibility based on existing input type
                if (forgotPwdActivity.reenterPwdEditText.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD)
                {
                    forgotPwdActivity.showReenterPwdButton.setImageDrawable(forgotPwdActivity.passwordDisabledIcon);
                    forgotPwdActivity.reenterPwdEditText.setInputType
                            (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                else
                {
                    forgotPwdActivity.showReenterPwdButton.setImageDrawable(forgotPwdActivity.passwordEnabledIcon);
                    forgotPwdActivity.reenterPwdEditText.setInputType
                            (InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                forgotPwdActivity.reenterPwdEditText.setTypeface(forgotPwdActivity.getLightTypeface());
                forgotPwdActivity.reenterPwdEditText.setSelection(reEnterPassword.length());
                break;

            default:
                break;
        }
    }
}

package com.welrerio.bwcompanion.tracker.ui;

import android.view.View;

/**
 * FocusListener for the SprintEditText to update its style when the focus changes.
 */
class TextFocusListener implements View.OnFocusChangeListener
{
    final SprintEditText editText;
    TextFocusListener(SprintEditText editText)
    {
        this.editText = editText;
    }
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The field gets the enabled style while focused and returns to the disabled style on
        // leaving, whatever it contains.
        if (hasFocus)
        {
            editText.applyEnabledStyle();
        }
        else
        {
            editText.applyDisabledStyle();
        }
    }
}

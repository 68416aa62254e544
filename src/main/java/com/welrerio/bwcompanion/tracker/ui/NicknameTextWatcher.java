/*
 * Watches AddNicknameActivity's nickname field and, after every edit, switches its next button on
 * or off through the activity's enable and disable methods; only afterTextChanged does any work.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;

/**
 * Enables the nickname screen's next button only while the nickname is not blank.
 */
class NicknameTextWatcher implements TextWatcher {
    final AddNicknameActivity activity;

    NicknameTextWatcher(AddNicknameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The whole current text is tested after each edit, so the button state follows the field
        // through typing, deletion and pasting alike.
        if (CommonUtils.isBlank(s.toString())) {
            activity.disableNextButton();
        } else {
            activity.enableNextButton();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}

/*
 * Watches the zone title field in the editor: any edit shows the save item, and a non-blank title
 * clears the field's error mark. The other two callbacks exist only because TextWatcher requires
 * them.
 */
package com.welrerio.bwcompanion.tracker.safezone;

import android.text.Editable;
import android.text.TextWatcher;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;

class TitleTextWatcher implements TextWatcher {

    final CreateSafeZoneActivity activity;

    TitleTextWatcher(CreateSafeZoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The menu may not exist yet when text is first set, hence the null check.
        if (activity.saveMenuItem != null) {
            activity.saveMenuItem.setVisible(true);
        }

        // Only a non-blank title clears the error, so typing spaces leaves it in place.
        if (!CommonUtils.isBlank(activity.titleEdit.getText())) {
            activity.titleEdit.setError(null);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}

package com.welrerio.bwcompanion.tracker.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shared by the manual IMEI and phone fields of QRCodeScanActivity: every edit re-checks whether
 * the submit button may be enabled.
 */
class InputTextWatcher implements TextWatcher {
    final QRCodeScanActivity activity;

    InputTextWatcher(QRCodeScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.updateSubmitButton();
    }
}

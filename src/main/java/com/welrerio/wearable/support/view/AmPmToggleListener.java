/*
 * Click handler for the AM/PM button that flips the spinner's half of day while keeping its hour
 * in 0–23 form, then relabels the button and notifies listeners.
 */
package com.welrerio.wearable.support.view;

import android.view.View;

class AmPmToggleListener implements View.OnClickListener {
    final TimePickerSpinnerSeconds spinner;

    AmPmToggleListener(TimePickerSpinnerSeconds spinner) {
        this.spinner = spinner;
    }


    @Override
    public void onClick(View v) {
        spinner.requestFocus();
        // For example, 9 AM becomes 21; the guards stop an hour already in the target half from
        // shifting twice.
        if (spinner.isAm) {
            // Currently am, switching to pm
            if (spinner.hour < 12) spinner.hour += 12;

        } else {
            // Currently pm, switching to am
            if (spinner.hour >= 12) spinner.hour -= 12;
        }
        spinner.isAm = !spinner.isAm;
        spinner.amPmButton.setText(spinner.isAm ? spinner.amText : spinner.pmText);
        spinner.notifyTimeChanged();
    }
}

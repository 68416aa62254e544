/*
 * Stores the hour picker's value in the spinner as a 0–23 hour, then notifies listeners.
 */
package com.welrerio.wearable.support.view;

import android.widget.NumberPicker;

class HourChangeListener implements NumberPicker.OnValueChangeListener {
    final TimePickerSpinnerSeconds spinner;

    HourChangeListener(TimePickerSpinnerSeconds spinner) {
        this.spinner = spinner;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        spinner.hour = newVal;
        // In 12-hour mode the picker's 12 counts as zero, so PM 12 becomes 12, AM 12 becomes 0 and
        // PM 3 becomes 15.
        if (!spinner.is24Hour) {
            if (spinner.hour == 12) spinner.hour = 0;
            if (spinner.isAm == false) {
                spinner.hour += 12;
            }
        }
        spinner.notifyTimeChanged();
    }
}

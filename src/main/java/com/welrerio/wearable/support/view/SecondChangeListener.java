/*
 * Copies each new second picker value into the spinner unchanged, then notifies its listeners, in
 * the same way as the minute listener.
 */
package com.welrerio.wearable.support.view;

import android.widget.NumberPicker;

class SecondChangeListener implements NumberPicker.OnValueChangeListener {

    final TimePickerSpinnerSeconds spinner;

    SecondChangeListener(TimePickerSpinnerSeconds spinner) {
        this.spinner = spinner;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        spinner.second = newVal;
        spinner.notifyTimeChanged();
    }

}

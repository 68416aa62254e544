/*
 * Copies each new minute picker value into the spinner unchanged, with no range check here, then
 * notifies its listeners.
 */
package com.welrerio.wearable.support.view;

import android.widget.NumberPicker;

class MinuteChangeListener implements NumberPicker.OnValueChangeListener {

    final TimePickerSpinnerSeconds spinner;

    MinuteChangeListener(TimePickerSpinnerSeconds spinner) {
        this.spinner = spinner;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        spinner.minute = newVal;
        spinner.notifyTimeChanged();
    }

}

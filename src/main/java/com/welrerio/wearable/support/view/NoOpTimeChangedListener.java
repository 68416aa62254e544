/*
 * Time-changed listener that ignores every event, for a spinner that needs a listener when nothing
 * should react.
 */
package com.welrerio.wearable.support.view;

final class NoOpTimeChangedListener implements TimePickerSpinnerSeconds.OnTimeChangedListener {

    @Override
    public void onTimeChanged(TimePickerSpinnerSeconds view, int hourOfDay, int minute, int second) {
        //Ignore
    }
}

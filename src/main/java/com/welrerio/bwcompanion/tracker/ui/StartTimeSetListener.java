/*
 * Time picker callback for the start time. It formats the picked hour and minute and rejects a
 * value equal to the stored end time with an error message. Otherwise it stores the value, shows
 * it in 12-hour form, rebuilds the summary from both time labels and refreshes the save button.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.sprint.watchmego.R;

class StartTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final LocationSettingClickListener owner;

    StartTimeSetListener(LocationSettingClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        String fullTime = owner.setting.formatTime(hour, minute);
        if (fullTime.equals(owner.setting.deviceConfig.getEndTime())) {
            owner.setting.showMessage(owner.setting.getString(R.string.same_time_error));
        } else {
            owner.setting.deviceConfig.setStartTime(fullTime);
            owner.setting.startTimeView.setText(owner.setting.formatTime12Hour(fullTime));
            owner.setting.timeInfoView.setText(owner.setting.getString(R.string.advance_time_info, owner.setting.startTimeView.getText(), owner.setting.endTimeView.getText()));
            owner.setting.updateSaveButton();
        }
    }
}

/*
 * Handles clicks on the LocationSetting rows, chosen by view id. The start and end time rows open
 * a 12-hour TimePickerDialog seeded from the stored time, and the day row opens a multi-choice day
 * list seeded from the stored day flags. The dialog listeners built here each receive this
 * listener to reach the setting, and clicks on other ids do nothing.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.app.TimePickerDialog;
import android.view.View;

import com.sprint.watchmego.R;

class LocationSettingClickListener implements android.view.View.OnClickListener {

    final LocationSetting setting;

    LocationSettingClickListener(LocationSetting locationSetting) {
        setting = locationSetting;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default: {
                break;
            }
            case R.id.layout_start_time: {
                // timeSeparator is used as a regex; part 0 is the hour and part 1 the minute, so
                // parts "08" and "30" open the picker at 8:30, and a missing or non-numeric part
                // throws before any dialog shows.
                String startParts[] = setting.deviceConfig.getStartTime().split(setting.timeSeparator);
                TimePickerDialog timePickerDialog = new TimePickerDialog(setting.context, new StartTimeSetListener(this), Integer.parseInt(startParts[0]), Integer.parseInt(startParts[1]), false);
                timePickerDialog.create();
                timePickerDialog.show();
                break;
            }
            case R.id.layout_end_time: {
                String endParts[] = setting.deviceConfig.getEndTime().split(setting.timeSeparator);
                TimePickerDialog timePickerDialog1 = new TimePickerDialog(setting.context, new EndTimeSetListener(this), Integer.parseInt(endParts[0]), Integer.parseInt(endParts[1]), false);
                timePickerDialog1.create();
                timePickerDialog1.show();
                break;
            }
            case R.id.day_layout: {
                boolean currentDays[] = setting.parseDays(setting.deviceConfig.getDays());
                boolean checkedDays[] = new boolean[8];
                String dayNames[] = new String[8];
                dayNames[0] = "Everyday";
                dayNames[1] = "Sunday";
                dayNames[2] = "Monday";
                dayNames[3] = "Tuesday";
                dayNames[4] = "Wednesday";
                dayNames[5] = "Thursday";
                dayNames[6] = "Friday";
                dayNames[7] = "Saturday";
                checkedDays[0] = true;
                // currentDays[i] is shown as dayNames[i + 1], starting at Sunday; Everyday starts
                // checked and any false day unchecks it, so six true flags and one false leave it
                // unchecked.
                for (int i = 0; i < currentDays.length; i++) {
                    checkedDays[i + 1] = currentDays[i];
                    if (!currentDays[i])
                        checkedDays[0] = false;
                }

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(setting.context);
                builder.setTitle(setting.getString(R.string.select_days_dialog_title));
                builder.setMultiChoiceItems(dayNames, checkedDays, new MultiChoiceListener(this, checkedDays, dayNames, currentDays));
                builder.setPositiveButton(17039370, new SaveConfirmListener(this, currentDays));
                builder.setNegativeButton(17039360, new LocationDismissListener(this));
                builder.show();
                break;
            }
        }
    }
}

/*
 * Opens a date picker for the location history screen, starting at the history's calendar date and
 * sending the chosen date to its dateSetListener.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import android.app.DatePickerDialog;
import android.view.View;

import java.util.Calendar;

class DatePickerClickListener implements View.OnClickListener {

    final LocationHistory history;

    DatePickerClickListener(LocationHistory loc) {
        history = loc;
    }

    @Override
    public void onClick(View v) {
        // Calendar.MONTH is zero-based, which is also what DatePickerDialog expects, so the month
        // passes through unchanged.
        DatePickerDialog dp = new DatePickerDialog(history.context,
                history.dateSetListener,
                history.calendar.get(Calendar.YEAR),
                history.calendar.get(Calendar.MONTH),
                history.calendar.get(Calendar.DAY_OF_MONTH));

        // Caps the picker at the current time, so a date after today can't be chosen.
        dp.getDatePicker().setMaxDate(System.currentTimeMillis());
        dp.show();
    }
}

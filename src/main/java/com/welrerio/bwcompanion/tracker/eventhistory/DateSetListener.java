/*
 * Handles a date picked on the location history screen. With a network connection, it moves the
 * activity's shared calendar to that day and starts a FetchLocationTask for it. Without one, it
 * hides the bottom panel and shows a no-internet snackbar.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;
import com.google.android.material.snackbar.Snackbar;
import com.sprint.watchmego.R;

class DateSetListener implements DatePickerDialog.OnDateSetListener {

    final LocationHistory history;

    DateSetListener(LocationHistory locationHistory) {
        history = locationHistory;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        if (CommonUtils.isNetworkConnected(history.context)) {
            // monthOfYear is already zero-based, as Calendar.set expects, so it is passed through
            // unchanged.
            history.calendar.set(year, monthOfYear, dayOfMonth);
            history.new FetchLocationTask(history.context, history.calendar).execute();
        } else {
            history.bottomLayout.setVisibility(View.GONE);
            Snackbar.make(history.bottomLayout, R.string.no_internet, Snackbar.LENGTH_SHORT).show();
        }
    }
}

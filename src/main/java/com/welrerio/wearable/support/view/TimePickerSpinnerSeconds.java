/*
 * Builds, in code, a row of three NumberPickers and an AM/PM button, starting from the current
 * time. The hour, minute and second fields hold the time, and updateSpinners copies them into each
 * spinner's range, value and formatter. Spinner changes and button taps go to small listener
 * objects that are given this view. notifyTimeChanged reports the fields to the registered
 * OnTimeChangedListener. The 12/24-hour mode is read from the system setting once, in the
 * constructor. SavedState parcels the three fields and restores them before updateSpinners runs
 * again.
 */
package com.welrerio.wearable.support.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Time picker with hour, minute and second spinners, plus an AM/PM toggle in 12-hour mode. hour
 * always holds the hour of day (0-23); the hour spinner shows 1-12 in 12-hour mode.
 */
public class TimePickerSpinnerSeconds extends LinearLayout {

    public interface OnTimeChangedListener {
        void onTimeChanged(TimePickerSpinnerSeconds view, int hourOfDay, int minute, int second);
    }

    /**
     * These fields are package-visible, so the listener classes in this package that receive this
     * view can read them.
     */
    int hour;
    int minute;
    int second;
    /**
     * Recomputed from hour on every updateSpinners call.
     */
    boolean isAm;
    boolean is24Hour;
    Button amPmButton;
    CharSequence amText;
    CharSequence pmText;

    private final NumberPicker hourSpinner;
    private final NumberPicker minuteSpinner;
    private final NumberPicker secondSpinner;
    private OnTimeChangedListener onTimeChangedListener = new NoOpTimeChangedListener();

    public TimePickerSpinnerSeconds(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Read only here, so a later change to the system setting does not reach a view that
        // already exists.
        is24Hour = DateFormat.is24HourFormat(context);
        // Taken from the default locale's symbols: index 0 is the AM text and index 1 the PM text.
        String[] amPm = new DateFormatSymbols().getAmPmStrings();
        amText = amPm[0];
        pmText = amPm[1];

        // The hour range is left to updateSpinners, because it depends on is24Hour.
        hourSpinner = new NumberPicker(context);
        hourSpinner.setOnValueChangedListener(new HourChangeListener(this));
        minuteSpinner = new NumberPicker(context);
        minuteSpinner.setMinValue(0);
        minuteSpinner.setMaxValue(59);
        minuteSpinner.setFormatter(new TwoDigitFormatter());
        minuteSpinner.setOnValueChangedListener(new MinuteChangeListener(this));
        secondSpinner = new NumberPicker(context);
        secondSpinner.setMinValue(0);
        secondSpinner.setMaxValue(59);
        secondSpinner.setFormatter(new TwoDigitFormatter());
        secondSpinner.setOnValueChangedListener(new SecondChangeListener(this));
        amPmButton = new Button(context);
        amPmButton.setOnClickListener(new AmPmToggleListener(this));
        addView(hourSpinner);
        addView(minuteSpinner);
        addView(secondSpinner);
        addView(amPmButton);

        // The spinners start at the current time; no listener is notified here.
        Calendar now = Calendar.getInstance();
        hour = now.get(Calendar.HOUR_OF_DAY);
        minute = now.get(Calendar.MINUTE);
        second = now.get(Calendar.SECOND);
        // Must come last, because it touches every spinner and the AM/PM button created above.
        updateSpinners();
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        onTimeChangedListener = listener;
    }

    void notifyTimeChanged() {
        onTimeChangedListener.onTimeChanged(this, hour, minute, second);
    }

    private void updateSpinners() {
        // Hours 0 to 11 are AM and hours 12 to 23 are PM.
        isAm = hour < 12;
        if (is24Hour) {
            // The range is set before setValue because NumberPicker clamps its value to the
            // current range. Setting min before max also keeps the range valid when switching from
            // 1–12 to 0–23.
            hourSpinner.setMinValue(0);
            hourSpinner.setMaxValue(23);
            hourSpinner.setFormatter(new TwoDigitFormatter());
            hourSpinner.setValue(hour);
            amPmButton.setVisibility(View.GONE);
        } else {
            hourSpinner.setMinValue(1);
            hourSpinner.setMaxValue(12);
            // A null formatter shows plain numbers, so the hour appears as 1 to 12 without
            // padding.
            hourSpinner.setFormatter(null);
            // Maps the hour of day to the 12-hour face. 0 becomes 12 (midnight), 12 stays 12, and
            // 13 becomes 1.
            hourSpinner.setValue((hour % 12 == 0) ? 12 : hour % 12);
            amPmButton.setVisibility(View.VISIBLE);
            amPmButton.setText(isAm ? amText : pmText);
        }
        minuteSpinner.setValue(minute);
        secondSpinner.setValue(second);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The three values follow the superclass state. The Parcel constructor must read them back
        // in this same order.
        return new SavedState(super.onSaveInstanceState(), hour, minute, second);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state was produced by onSaveInstanceState above. The superclass must receive
        // its own part before the fields are restored.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        hour = ss.hour;
        minute = ss.minute;
        second = ss.second;
        updateSpinners();
    }

    static class SavedState extends View.BaseSavedState {
        final int hour;
        final int minute;
        final int second;

        SavedState(Parcelable superState, int hour, int minute, int second) {
            super(superState);
            this.hour = hour;
            this.minute = minute;
            this.second = second;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them.
         */
        SavedState(Parcel in) {
            super(in);
            hour = in.readInt();
            minute = in.readInt();
            second = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(hour);
            dest.writeInt(minute);
            dest.writeInt(second);
        }

        /**
         * Parcelable requires a static field named CREATOR to rebuild a SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();
    }
}

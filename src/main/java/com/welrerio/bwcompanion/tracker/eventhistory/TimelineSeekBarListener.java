/*
 * Keeps the location history map in step with the time slider: each progress change moves the
 * marker highlight from the previously selected record to the record at the new index, turns off
 * the map location, and updates the time label and thumb indicator.
 */
package com.welrerio.bwcompanion.tracker.eventhistory;

import android.widget.SeekBar;

import com.welrerio.bwcompanion.tracker.utils.CommonUtils;

class TimelineSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final LocationHistory history;

    TimelineSeekBarListener(LocationHistory h) {
        history = h;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // hide the previously highlighted marker and display the selected one
        history.mapFragment.showMarkerInfo(false, String.valueOf(history.records.indexOf(history.selectedRecord)), history.selectedRecord.getType(), history.context);
        // progress is used directly as the record index, so the slider's range must match
        // records.size() - 1.
        history.selectedRecord = history.records.get(progress);
        history.mapFragment.showMarkerInfo(true, String.valueOf(progress), history.selectedRecord.getType(), history.context);

        // disable the map location
        history.mapFragment.setLocationEnabled(false);

        // update the time label and move the thumb indicator
        history.sliderTimeView.setText(CommonUtils.formatTime(history.context, history.selectedRecord.getTimestamp()));
        // Places the indicator at the thumb's horizontal center minus thumbPadding. This runs for
        // programmatic changes too, since fromUser is not checked.
        history.sliderThumb.setX(seekBar.getThumb().getBounds().exactCenterX() - history.thumbPadding);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}

/*
 * Forwards user moves of the player's seek bar to AudioPlayerFragment.seekTo as a position in
 * milliseconds.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.widget.SeekBar;

class AudioSeekListener implements SeekBar.OnSeekBarChangeListener {
    final AudioPlayerFragment player;

    AudioSeekListener(final AudioPlayerFragment pl) {
        this.player = pl;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Updates from ProgressUpdater have fromUser false, so they never trigger a seek.
        if (fromUser) {
            player.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

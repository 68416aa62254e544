/*
 * Toggles the player between pause and resume on click; it reads player.mediaPlayer directly, so
 * it relies on playback having been prepared first.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.view.View;

class PlayPauseClickListener implements View.OnClickListener {
    final AudioPlayerFragment player;

    PlayPauseClickListener(final AudioPlayerFragment pl) {
        this.player = pl;
    }

    @Override
    public void onClick(View v) {
        if (player.mediaPlayer.isPlaying()) {
            player.pausePlayback();
        } else {
            player.resumePlayback();
        }
    }
}

/*
 * Moves the seek bar to the current playback position and reposts itself through the player's
 * handler, so it repeats until the handler's callbacks are removed.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

class ProgressUpdater implements Runnable {
    final AudioPlayerFragment player;

    ProgressUpdater(final AudioPlayerFragment pl) {
        this.player = pl;
    }

    @Override
    public void run() {
        if (this.player.mediaPlayer != null) {
            int currentPosition = this.player.mediaPlayer.getCurrentPosition();
            this.player.seekBar.setProgress(currentPosition);
        }
        this.player.handler.post(this);
    }
}

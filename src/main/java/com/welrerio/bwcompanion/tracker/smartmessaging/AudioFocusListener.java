/*
 * Closes the audio player dialog only when audio focus is lost for good; transient losses and
 * gains leave the player untouched.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.media.AudioManager;
import android.util.Log;

class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    final AudioPlayerFragment player;

    AudioFocusListener(final AudioPlayerFragment pl) {
        this.player = pl;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            Log.d(AudioPlayerFragment.TAG, "AUDIOFOCUS_LOSS");
            this.player.dismiss();
        }
    }
}

/*
 * Plays one audio file from the arguments in a dialog with a play/pause button and a seek bar.
 * onCreateView reads the uri and title, onResume starts playback through togglePlayback and begins
 * listening for calls, and onPause releases everything and dismisses, so the dialog does not
 * survive leaving the foreground. While playing, it holds transient audio focus, registers a
 * receiver that pauses when audio becomes noisy and keeps the seek bar in step via
 * ProgressUpdater. A ringing call, focus loss, completion or any playback error closes the dialog.
 */
package com.welrerio.bwcompanion.tracker.smartmessaging;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.sprint.watchmego.R;

import java.io.IOException;

public class AudioPlayerFragment extends DialogFragment implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    static final String TAG = "AudioPlayerFragment";

    /**
     * Null before the first togglePlayback and after releasePlayer; the helper listener classes
     * read it directly.
     */
    MediaPlayer mediaPlayer;
    /**
     * Created in startPlayback on the calling thread; ProgressUpdater reposts through it and
     * releasePlayer removes its callbacks.
     */
    Handler handler;
    /**
     * Its range is 0 to the track duration in milliseconds, set in startPlayback.
     */
    SeekBar seekBar;
    private Context context;
    private ImageView playPauseButton;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Tracks the focus state, so requestAudioFocus does not request focus a second time while it
     * is held.
     */
    private boolean hasAudioFocus = false;
    private IntentFilter noisyFilter;
    /**
     * Registered only while playing: startPlayback and resumePlayback register it, and
     * pausePlayback and releasePlayer unregister and clear it.
     */
    private NoisyReceiver noisyReceiver;
    private TelephonyManager telephonyManager;
    private CallStateListener phoneListener;
    private Runnable progressUpdater = new ProgressUpdater(this);
    private Uri audioUri;

    /**
     * A ringing phone closes the dialog; it is only active while listening between onResume and
     * onPause.
     */
    class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                dismiss();
            }
        }
    }

    /**
     * focusListener is cleared even when abandoning fails, and hasAudioFocus then stays true.
     */
    private void releaseAudioFocus() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am.abandonAudioFocus(focusListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            hasAudioFocus = false;
        } else {
            Log.e(TAG, ">>>>>>>>>>>>> FAILED TO ABANDON AUDIO FOCUS <<<<<<<<<<<<<<<<<<<<<<<<");
        }
        focusListener = null;
    }

    /**
     * Must follow prepare, since the duration read for the seek bar range is only known once the
     * player is prepared.
     */
    private void startPlayback() {
        if (!requestAudioFocus()) {
            showPlaybackError();
        }
        seekBar.setProgress(0);
        int fileDuration = mediaPlayer.getDuration();
        seekBar.setMax(fileDuration);

        playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(this);
        // The handler must exist before progressUpdater first runs, because its run method reposts
        // itself through this handler.
        handler = new Handler();

        final Activity ac = getActivity();
        if (ac != null) {
            ac.runOnUiThread(progressUpdater);
        } else {
            showPlaybackError();
        }
        // noisyFilter is kept for resumePlayback, which registers the receiver again with it.
        noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        noisyReceiver = new NoisyReceiver();
        context.registerReceiver(noisyReceiver, noisyFilter);
    }

    /**
     * Off-hook (a call in progress) and ringing both count as active.
     */
    private boolean isCallActive() {
        int state = telephonyManager.getCallState();
        if (state == TelephonyManager.CALL_STATE_OFFHOOK
                || state == TelephonyManager.CALL_STATE_RINGING) {
            return true;
        }
        return false;
    }

    final void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // No need to listen for device noise while paused
            if (noisyReceiver != null) {
                context.unregisterReceiver(noisyReceiver);
                noisyReceiver = null;
            }
            playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    /**
     * Depends on noisyFilter having been set by startPlayback.
     */
    final void resumePlayback() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            if (noisyReceiver == null) {
                noisyReceiver = new NoisyReceiver();
            }
            context.registerReceiver(noisyReceiver, noisyFilter);
            playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
        }
    }

    /**
     * Three cases: a playing player is paused, a stopped one is started again, and with no player
     * a new one is created, prepared from audioUri and started through startPlayback.
     */
    private void togglePlayback() {
        if (isCallActive()) {
            Toast.makeText(context, getString(R.string.call_play_progress), Toast
                    .LENGTH_SHORT)
                    .show();
            dismiss();
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            } else {
                mediaPlayer = new MediaPlayer();
                // Created before startPlayback because requestAudioFocus registers this listener.
                focusListener = new AudioFocusListener(this);

                try {
                    mediaPlayer.setDataSource(context, audioUri);
                    mediaPlayer.setOnErrorListener(this);
                    // Synchronous prepare: it blocks the calling thread until the file is ready,
                    // and an IOException ends in the error toast and dismissal.
                    mediaPlayer.prepare();
                    startPlayback();
                } catch (IOException e) {
                    e.printStackTrace();
                    showPlaybackError();
                }
            }
        }
    }

    /**
     * Requests transient focus on the music stream; when focus is already held, it returns true
     * without asking again.
     */
    private boolean requestAudioFocus() {
        boolean result = false;
        if (!hasAudioFocus) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int focusRequest = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (focusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = true;
                result = true;
            } else {
                Log.e(TAG, ">>>>>>>>>>>>> FAILED TO GET AUDIO FOCUS <<<<<<<<<<<<<<<<<<<<<<<<");
                result = false;
            }
        } else result = hasAudioFocus;
        return result;
    }

    private void showPlaybackError() {
        Toast.makeText(context, getString(R.string.unknown_error), Toast.LENGTH_SHORT)
        .show();
        dismiss();
    }

    /**
     * Order: the receiver is unregistered and pending updater callbacks are removed before the
     * player is stopped and released; then focus is abandoned and the player is cleared so later
     * calls see null.
     */
    private void releasePlayer() {
        if (noisyReceiver != null) {
            context.unregisterReceiver(noisyReceiver);
            noisyReceiver = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            releaseAudioFocus();
            mediaPlayer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_music_player, container, false);
        seekBar = (SeekBar) rootView.findViewById(R.id.audio_seekbar);
        TextView audioTitle = (TextView) rootView.findViewById(R.id.audio_title);
        playPauseButton = (ImageView) rootView.findViewById(R.id.audio_paly_pause_iv);
        context = getContext();
        Bundle args = getArguments();
        if (args == null || context == null) {
            showPlaybackError();
        }

        telephonyManager = (TelephonyManager) context.getSystemService(Context
                .TELEPHONY_SERVICE);
        phoneListener = new CallStateListener();
        audioUri = (Uri) args.get("audio_uri");
        String title = args.getString("audio_name");
        audioTitle.setText(title);
        seekBar.setOnSeekBarChangeListener(new AudioSeekListener(this));
        playPauseButton.setOnClickListener(new PlayPauseClickListener(this));

        return rootView;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        showPlaybackError();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        releasePlayer();
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback starts as soon as the dialog is resumed; call listening is switched on
        // afterwards.
        togglePlayback();
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window w = getDialog().getWindow();
        if (w != null) {
            // Full width, with the height wrapping the content.
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            showPlaybackError();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    void seekTo(int value) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(value);
        }
    }

    /**
     * Pauses, but does not close, the player when the system reports audio becoming noisy, for
     * example when headphones are unplugged.
     */
    private class NoisyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pausePlayback();
            }
        }
    }
}

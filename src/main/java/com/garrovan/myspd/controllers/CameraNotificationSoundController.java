/*
 * Plays the alert sound through MediaPlayer on the notification stream. It can raise that stream
 * to a configured percentage while the sound plays and restore the level afterwards. play does
 * nothing if a sound is already playing and no restart is asked, if the stream is muted, or if the
 * configured sound is empty. stop is the single cleanup path: it restores the saved volume,
 * cancels the no-loop timer and releases the player. stop is called from play itself, the
 * completion listener, the timer and finalize.
 */
package com.garrovan.myspd.controllers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;

import com.crashlytics.android.Crashlytics;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.garrovan.myspd.settings.ISettings;

import roboguice.util.Ln;

@Singleton
public class CameraNotificationSoundController implements ICameraNotificationSoundController {

    @Inject
    private AudioManager mAudioManager;
    @Inject
    private Context mContext;
    @Inject
    private ISettings mSettings;

    private MediaPlayer mMediaPlayer;
    /**
     * Stream volume saved before it was changed; null means the volume was not touched, so stop
     * leaves it alone.
     */
    private Integer mOriginalVolume = null;
    /**
     * Counts down the sound's duration when looping is disabled, then calls stop.
     */
    private CountDownTimer mTimer;
    private final Object mLock = new Object();

    @Override
    public void play(boolean pRestart) {
        // Leave a sound that is still playing alone unless a restart is requested
        if (mMediaPlayer != null && !pRestart) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    return;
                }
            } catch (IllegalStateException e) {
                Crashlytics.logException(e);
            }
        }

        // Releases any previous player and restores the volume first, so at most one player exists
        // at a time.
        stop();

        final int initialVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        // A notification volume of zero means the device is silenced, so nothing is played and the
        // volume is never changed.
        if (initialVolume == 0) {
            Ln.d("Not alerting because device is set to silent");
            return;
        }

        final Uri sound = mSettings.getAlertSound();

        if (Uri.EMPTY.equals(sound)) {
            Ln.d("Not alerting because notification is set to silent");
            return;
        }

        mMediaPlayer = new MediaPlayer();
        try {
            Ln.d("Setting data source %s", sound);
            mMediaPlayer.setDataSource(mContext, sound);

            Ln.v("Setting audio stream %d", AudioManager.STREAM_NOTIFICATION);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

            Ln.v("Preparing");
            mMediaPlayer.prepare();
            Ln.v("Prepared");
        } catch (Exception e) {
            Ln.e(e, "Error initializing media player for %s", sound);
            Crashlytics.logException(e);
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = null;
            return;
        }

        if (!mSettings.getAdjustVolume()) {
            mOriginalVolume = null;
        } else {
            // initialVolume was read before any change, so it holds the level to restore.
            mOriginalVolume = initialVolume;

            final int desiredVolumePercent = mSettings.getAlertVolume();
            final int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            // Percent of the stream maximum, rounded: 80 percent of a maximum of 7 gives 5.6,
            // which is set as 6.
            final float scaledVolume = (desiredVolumePercent * maxVolume) / 100f;
            final int convertedVolume = Math.round(scaledVolume);

            mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, convertedVolume, 0);
            Ln.v("Done setting volume");
        }

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                Ln.v("onCompletion");
                // Completion cleans up exactly like an explicit stop, including restoring the
                // volume.
                stop();
            }
        });

        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

            @Override
            public void onSeekComplete(MediaPlayer mp) {
                Ln.d("seek complete");
            }

        });

        Ln.v("starting");
        mMediaPlayer.start();
        Ln.v("started");
        int duration = mMediaPlayer.getDuration();
        Ln.v("isLooping=%b duration=%d", mMediaPlayer.isLooping(), duration);

        // A timer the length of the sound also calls stop. Whichever of the timer and completion
        // runs first does the cleanup; the second finds every field null and does nothing. Ticks
        // every second are only logged.
        if (mSettings.getDontLoopAlertSound()) {
            Ln.d("Prevent looping");
            mMediaPlayer.setLooping(false);
            mTimer = new CountDownTimer(duration, 1000L) {

                @Override
                public void onTick(long millisUntilFinished) {
                    Ln.v("onTick(%d)", millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    Ln.v("Stop looping sound");
                    stop();
                }
            };

            mTimer.start();
        }
    }

    @Override
    public void stop() {
        // Clearing mOriginalVolume after restoring it means a second stop call leaves the volume
        // alone.
        if (mOriginalVolume != null) {
            synchronized (mLock) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, mOriginalVolume, 0);
                mOriginalVolume = null;
            }
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // The player is stopped and then released; setting it to null lets the next play build a
        // fresh one.
        if (mMediaPlayer != null) {
            synchronized (mLock) {
                Ln.v("Stopping");
                mMediaPlayer.stop();
                Ln.v("Releasing");
                mMediaPlayer.release();
                Ln.v("Released");
            }
            mMediaPlayer = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        stop();
        super.finalize();
    }
}

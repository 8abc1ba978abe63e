// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.SimpleExoPlayer (ExoPlayer is not
// served): a plain stand-in player with the members the app calls.
//
// What it does: prepare() has the media source open its DataSource and read the media through on a
// background thread (a downloaded book through the app's EncryptedFileDataSource, a streamed one over
// HTTP). It decodes no audio: the number of bytes read is taken as the media's length and the
// duration is derived from it at a fixed stand-in rate (BYTES_PER_SECOND). State changes
// (STATE_BUFFERING -> STATE_READY, STATE_ENDED at the end, STATE_IDLE plus onPlayerError on a read
// error) reach the listeners on the main looper. While ready and playWhenReady is set, the position
// advances with SystemClock.uptimeMillis() times the playback speed (under Robolectric the main
// looper's clock drives it).
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements Player {

    /**
     * Stand-in rate: bytes of media per second of sound. No audio is decoded, so a book's duration
     * is its byte count divided by this (a 27,919-byte file lasts 1,744.9 s).
     */
    public static final long BYTES_PER_SECOND = 16;

    /**
     * Posted callbacks always run on the main looper, whatever thread made the player; ExoPlayer
     * uses the looper of the creating thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable endCheck = this::checkEnded;

    private BaseMediaSource mediaSource;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private float volume = 1f;
    private long durationMs = C.TIME_UNSET;
    private Object manifest;
    /** Position at positionClockMs; it advances from there while playing. */
    private long positionMs;
    private long positionClockMs;
    /** Counts prepares, so a read that finishes after a newer prepare or a release is dropped. */
    private int loadGeneration;
    private boolean released;

    /**
     * The context is ignored; no renderers or audio output are created.
     */
    SimpleExoPlayer(Context context) {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = (BaseMediaSource) mediaSource;
        positionMs = 0;
        startLoading();
    }

    /** After an error (STATE_IDLE) reads the media again. */
    public void retry() {
        if (mediaSource != null && playbackState == STATE_IDLE && !released) {
            startLoading();
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        rebase();
        this.playWhenReady = playWhenReady;
        scheduleEndCheck();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void seekTo(long positionMs) {
        rebase();
        this.positionMs = clamp(Math.max(0, positionMs));
        scheduleEndCheck();
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
        handler.post(() -> {
            if (released) {
                return;
            }
            if (playbackState == STATE_ENDED && this.positionMs < durationMs) {
                setState(STATE_READY);
            } else if (playbackState == STATE_READY && this.positionMs >= durationMs) {
                setState(STATE_ENDED);
            }
            for (EventListener listener : listeners) {
                listener.onSeekProcessed();
            }
        });
    }

    public long getCurrentPosition() {
        if (!isAdvancing()) {
            return positionMs;
        }
        long elapsed = SystemClock.uptimeMillis() - positionClockMs;
        return clamp(positionMs + (long) (elapsed * playbackParameters.speed));
    }

    public long getDuration() {
        return durationMs;
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        rebase();
        this.playbackParameters = playbackParameters != null ? playbackParameters : PlaybackParameters.DEFAULT;
        scheduleEndCheck();
        PlaybackParameters parameters = this.playbackParameters;
        handler.post(() -> {
            for (EventListener listener : listeners) {
                listener.onPlaybackParametersChanged(parameters);
            }
        });
    }

    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    /**
     * Only stored and returned; no sound is played, unlike ExoPlayer, which applies it to audio
     * output.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    /** The HlsManifest for an HLS source once it is read, otherwise null. */
    public Object getCurrentManifest() {
        return manifest;
    }

    public void release() {
        rebase();
        released = true;
        loadGeneration++;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        playbackState = STATE_IDLE;
    }

    private void startLoading() {
        final int generation = ++loadGeneration;
        final BaseMediaSource source = mediaSource;
        rebase();
        durationMs = C.TIME_UNSET;
        manifest = null;
        setState(STATE_BUFFERING);
        Thread loader = new Thread(() -> {
            long bytes = 0;
            IOException error = null;
            try {
                bytes = source.readThrough();
            } catch (IOException e) {
                error = e;
            } catch (RuntimeException e) {
                error = new IOException(e);
            }
            final long bytesRead = bytes;
            final IOException loadError = error;
            handler.post(() -> onLoaded(generation, bytesRead, loadError));
        }, "SimpleExoPlayer:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    private void onLoaded(int generation, long bytesRead, IOException error) {
        if (released || generation != loadGeneration) {
            return;
        }
        if (error != null) {
            setState(STATE_IDLE);
            ExoPlaybackException playbackError = ExoPlaybackException.createForSource(error);
            for (EventListener listener : listeners) {
                listener.onPlayerError(playbackError);
            }
            return;
        }
        durationMs = bytesRead * 1000L / BYTES_PER_SECOND;
        manifest = mediaSource.getManifest();
        positionMs = clamp(positionMs);
        positionClockMs = SystemClock.uptimeMillis();
        setState(positionMs >= durationMs ? STATE_ENDED : STATE_READY);
    }

    /** Sets the state and tells the listeners, when it changed. Runs on the main looper. */
    private void setState(int state) {
        if (playbackState == state) {
            return;
        }
        rebase();
        playbackState = state;
        scheduleEndCheck();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private boolean isAdvancing() {
        return playWhenReady && playbackState == STATE_READY && !released;
    }

    /** Takes the advanced position as the new base, before anything that changes the advance. */
    private void rebase() {
        positionMs = getCurrentPosition();
        positionClockMs = SystemClock.uptimeMillis();
    }

    private long clamp(long position) {
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    private void scheduleEndCheck() {
        handler.removeCallbacks(endCheck);
        if (isAdvancing()) {
            long remaining = durationMs - positionMs;
            long delay = (long) Math.ceil(remaining / (double) playbackParameters.speed);
            handler.postDelayed(endCheck, Math.max(0, delay));
        }
    }

    private void checkEnded() {
        if (!isAdvancing()) {
            return;
        }
        if (getCurrentPosition() >= durationMs) {
            setState(STATE_ENDED);
        } else {
            scheduleEndCheck();
        }
    }
}

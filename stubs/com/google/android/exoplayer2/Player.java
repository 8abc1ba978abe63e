// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.Player (ExoPlayer is not served): the
// playback states and the listener interface (with 2.9's default methods) that the app implements.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {

    /** No media prepared, or a playback error. */
    int STATE_IDLE = 1;
    /** Preparing: the media is being read. */
    int STATE_BUFFERING = 2;
    /** Ready: plays while playWhenReady is set. */
    int STATE_READY = 3;
    /** The position reached the duration. */
    int STATE_ENDED = 4;

    /** A seek made the position jump. */
    int DISCONTINUITY_REASON_SEEK = 1;

    interface EventListener {

        default void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        default void onLoadingChanged(boolean isLoading) {
        }

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }

        default void onPositionDiscontinuity(int reason) {
        }

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        default void onSeekProcessed() {
        }
    }
}

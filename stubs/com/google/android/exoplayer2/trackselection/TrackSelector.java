// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.trackselection.TrackSelector
// (ExoPlayer is not served): a type only; the stand-in player selects no tracks.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}

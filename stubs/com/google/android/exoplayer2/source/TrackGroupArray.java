// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.source.TrackGroupArray (ExoPlayer is
// not served): a type only, for Player.EventListener.onTracksChanged.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}

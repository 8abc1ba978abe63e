// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.Timeline (ExoPlayer is not served):
// a type only, for Player.EventListener.onTimelineChanged.
package com.google.android.exoplayer2;

public abstract class Timeline {
}

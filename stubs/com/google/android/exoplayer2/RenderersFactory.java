// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.RenderersFactory (ExoPlayer is not
// served): a type only; the stand-in player renders nothing.
package com.google.android.exoplayer2;

public interface RenderersFactory {
}

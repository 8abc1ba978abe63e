// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.LoadControl (ExoPlayer is not
// served): a type only.
package com.google.android.exoplayer2;

public interface LoadControl {
}

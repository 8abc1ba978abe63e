// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.upstream.TransferListener (ExoPlayer
// is not served): a type only; the stand-in data sources report no transfers.
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}

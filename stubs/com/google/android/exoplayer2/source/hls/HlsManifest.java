// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.source.hls.HlsManifest (ExoPlayer is
// not served): what an HLS source reports as its manifest; the app only tests its type.
package com.google.android.exoplayer2.source.hls;

public final class HlsManifest {

    /**
     * Holds no playlists, unlike ExoPlayer's HlsManifest.
     */
    HlsManifest() {
    }
}

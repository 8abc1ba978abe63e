// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.source.MediaSource (ExoPlayer is not
// served): the listener registration the app calls, and the MediaPeriodId type its listener uses.
package com.google.android.exoplayer2.source;

import android.os.Handler;

public interface MediaSource {

    /** Identifies a media period; a type only here. */
    final class MediaPeriodId {
    }

    void addEventListener(Handler handler, MediaSourceEventListener eventListener);
}

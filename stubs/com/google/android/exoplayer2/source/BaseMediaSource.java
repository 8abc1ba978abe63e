// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.source.BaseMediaSource (ExoPlayer is
// not served): the base of the stand-in media sources. readThrough() and getManifest() are the
// stand-in's own link to the stand-in SimpleExoPlayer (not ExoPlayer API): the player calls them on
// prepare, instead of ExoPlayer's period/extractor machinery.
package com.google.android.exoplayer2.source;

import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public abstract class BaseMediaSource implements MediaSource {

    /** The stand-in reports no load events, so the listener is accepted and not called. */
    @Override
    public final void addEventListener(Handler handler, MediaSourceEventListener eventListener) {
    }

    /**
     * Stand-in only: opens the media's data and reads it through, returning the number of media
     * bytes read. Runs on the player's loader thread.
     */
    public abstract long readThrough() throws IOException;

    /** Stand-in only: the manifest once read (HLS), or null. */
    public Object getManifest() {
        return null;
    }

    /** Opens dataSpec on dataSource, reads to the end, closes it; returns the bytes read. */
    protected static long readAll(DataSource dataSource, DataSpec dataSpec) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        try {
            dataSource.open(dataSpec);
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                total += read;
            }
        } finally {
            dataSource.close();
        }
        return total;
    }
}

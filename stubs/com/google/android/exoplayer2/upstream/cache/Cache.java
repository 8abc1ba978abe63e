// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.upstream.cache.Cache (ExoPlayer is not
// served): the release the app calls and its checked exception.
package com.google.android.exoplayer2.upstream.cache;

import java.io.IOException;

public interface Cache {

    class CacheException extends IOException {
        public CacheException(String message) {
            super(message);
        }
    }

    void release() throws CacheException;
}

// Stand-in for ExoPlayer 2.9's
// com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor (ExoPlayer is not
// served): the constructor the app calls. The stand-in cache stores nothing, so nothing is evicted.
package com.google.android.exoplayer2.upstream.cache;

public final class LeastRecentlyUsedCacheEvictor implements CacheEvictor {

    private final long maxBytes;

    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
        this.maxBytes = maxBytes;
    }
}

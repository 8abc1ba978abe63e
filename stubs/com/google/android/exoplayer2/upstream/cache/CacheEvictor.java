// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.upstream.cache.CacheEvictor
// (ExoPlayer is not served): a type only.
package com.google.android.exoplayer2.upstream.cache;

public interface CacheEvictor {
}

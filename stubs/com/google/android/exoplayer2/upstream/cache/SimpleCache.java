// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.upstream.cache.SimpleCache (ExoPlayer
// is not served): owns its directory (created here) and stores nothing in it; reads through
// CacheDataSource go to the upstream source every time.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public final class SimpleCache implements Cache {

    private final File cacheDir;
    private final CacheEvictor evictor;
    private boolean released;

    /**
     * No folder lock here; ExoPlayer's SimpleCache throws if another instance already uses
     * cacheDir.
     */
    public SimpleCache(File cacheDir, CacheEvictor evictor) {
        this.cacheDir = cacheDir;
        this.evictor = evictor;
        cacheDir.mkdirs();
    }

    @Override
    public synchronized void release() throws CacheException {
        released = true;
    }
}

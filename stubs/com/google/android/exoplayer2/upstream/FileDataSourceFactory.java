// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.upstream.FileDataSourceFactory
// (ExoPlayer is not served): makes FileDataSource instances.
package com.google.android.exoplayer2.upstream;

public final class FileDataSourceFactory implements DataSource.Factory {

    public FileDataSourceFactory() {
    }

    @Override
    public DataSource createDataSource() {
        return new FileDataSource();
    }
}

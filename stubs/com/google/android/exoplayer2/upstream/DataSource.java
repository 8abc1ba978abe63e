// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.upstream.DataSource (ExoPlayer is not
// served): the interface the app's EncryptedFileDataSource implements and the stand-in sources use.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    void addTransferListener(TransferListener transferListener);

    /** Opens the source for dataSpec; returns the bytes that can be read, or C.LENGTH_UNSET. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to readLength bytes; returns C.RESULT_END_OF_INPUT at the end. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    Uri getUri();

    void close() throws IOException;
}

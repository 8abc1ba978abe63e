// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.upstream.DataSpec (ExoPlayer is not
// served): the region of data to read, with 2.9's field names.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

public final class DataSpec {

    public final Uri uri;
    /** Position of the data in the whole stream. */
    public final long absoluteStreamPosition;
    /** Position of the data in the resource at uri. */
    public final long position;
    /** Length to read, or C.LENGTH_UNSET for up to the end. */
    public final long length;
    public final String key;

    public DataSpec(Uri uri) {
        this(uri, 0, C.LENGTH_UNSET, null);
    }

    public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key) {
        this.uri = uri;
        this.absoluteStreamPosition = absoluteStreamPosition;
        this.position = absoluteStreamPosition;
        this.length = length;
        this.key = key;
    }
}

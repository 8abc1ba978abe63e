// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.source.hls.HlsMediaSource (ExoPlayer
// is not served). Reads the playlist through the factory's DataSource, then every entry it lists
// (segments, or the media playlists of a master playlist) the same way; the media length is the
// bytes of the segments. A response that does not start with #EXTM3U is taken as the media itself
// (the API stand-in serves stream URLs as plain audio files). See SimpleExoPlayer.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class HlsMediaSource extends BaseMediaSource {

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri, dataSourceFactory);
        }
    }

    private static final byte[] PLAYLIST_HEADER = "#EXTM3U".getBytes(StandardCharsets.US_ASCII);
    /** A master playlist names media playlists, which name segments. */
    private static final int MAX_PLAYLIST_DEPTH = 2;

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private volatile HlsManifest manifest;

    private HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public long readThrough() throws IOException {
        long bytes = read(uri, 0);
        manifest = new HlsManifest();
        return bytes;
    }

    @Override
    public Object getManifest() {
        return manifest;
    }

    /** Reads uri; a playlist's entries are read in turn. Returns the media bytes read. */
    private long read(Uri uri, int depth) throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        ByteArrayOutputStream playlist = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        boolean isPlaylist = false;
        try {
            dataSource.open(new DataSpec(uri));
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                if (total < PLAYLIST_HEADER.length) {
                    playlist.write(buffer, 0, read);
                    isPlaylist = startsWithHeader(playlist.toByteArray());
                } else if (isPlaylist) {
                    playlist.write(buffer, 0, read);
                }
                total += read;
            }
        } finally {
            dataSource.close();
        }
        if (!isPlaylist) {
            return total;
        }
        if (depth >= MAX_PLAYLIST_DEPTH) {
            throw new IOException("Playlists nested too deep: " + uri);
        }
        long mediaBytes = 0;
        String text = new String(playlist.toByteArray(), StandardCharsets.UTF_8);
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            // Every tag line is skipped, so keys and init segments named in tags are never
            // fetched, unlike ExoPlayer.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Uri entry = Uri.parse(URI.create(uri.toString()).resolve(line).toString());
            // Every variant of a master playlist is read and its bytes summed, where ExoPlayer
            // plays one.
            mediaBytes += read(entry, depth + 1);
        }
        return mediaBytes;
    }

    private static boolean startsWithHeader(byte[] bytes) {
        int n = Math.min(bytes.length, PLAYLIST_HEADER.length);
        for (int i = 0; i < n; i++) {
            if (bytes[i] != PLAYLIST_HEADER[i]) {
                return false;
            }
        }
        return bytes.length >= PLAYLIST_HEADER.length;
    }
}

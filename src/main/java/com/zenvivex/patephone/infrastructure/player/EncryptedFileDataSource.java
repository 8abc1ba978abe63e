/*
 * Serves playback bytes to ExoPlayer from a local encrypted file. Before any data is read, open
 * parses the 52-byte header, decrypts the 48-byte control block that follows, and requires it to
 * equal the header's SHA-256 signature. It then sets up an AES flushing cipher, with the header
 * offset as nonce, at the requested position and seeks past the 100 bytes of header and control.
 * Each read decrypts in place, so callers receive plaintext.
 */
package com.zenvivex.patephone.infrastructure.player;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import javax.crypto.Cipher;

public final class EncryptedFileDataSource implements DataSource {

    private final byte[] key;
    private final boolean useCbc;
    private final byte[] iv;

    private RandomAccessFile file;
    private Uri uri;
    private long bytesRemaining;
    private com.google.android.exoplayer2.upstream.crypto.AesFlushingCipher decryptor;

    EncryptedFileDataSource(byte[] key, byte[] iv, boolean useCbc) {
        this.key = key;
        this.useCbc = useCbc;
        this.iv = iv;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // ignore
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        // The file is opened here and closed only in close(), so a throw further down leaves it open
        // until close() is called.
        file = new RandomAccessFile(dataSpec.uri.getPath(), "r");

        // Read the header bytes
        byte[] headerBytes = new byte[52];
        // The header is the first 52 bytes of the file; an empty file ends here with EOFException.
        if (file.read(headerBytes, 0, 52) == -1) {
            throw new EOFException();
        }
        // Parse the header
        EncryptedFileHeader header = EncryptedFileHeader.fromBytes(headerBytes);

        // Read control bytes
        byte[] controlBytes = new byte[48];
        if (file.read(controlBytes, 0, 48) == -1) {
            throw new EOFException();
        }

        byte[] controlContent;
        try {
            // Decrypt control
            controlContent = EncryptedFileHeader.decrypt(key, iv, controlBytes, useCbc);
        } catch (Exception e) {
            // Any decryption failure, such as a wrong key or bad padding, is reported as this
            // IOException.
            throw new IOException("Failed to read control from file");
        }
        // Check if control matches the header
        if (!Arrays.equals(controlContent, header.computeSignature())) {
            throw new IOException("Control does not match the header");
        }

        // Initialize the decryptor
        long position = file.getFilePointer();
        // The keystream starts at the requested plaintext position, so a seek decrypts correctly
        // without processing earlier bytes.
        decryptor = new com.google.android.exoplayer2.upstream.crypto.AesFlushingCipher(Cipher.DECRYPT_MODE, key, header.getOffset(), dataSpec.position);
        file.seek(dataSpec.position + position);

        // Example: a 1100-byte file at position 200, where position is 100. With unset length,
        // dataLength is 900 and bytesRemaining is 800. With length 500, dataLength is 600 and
        // bytesRemaining is 500.
        long dataLength = dataSpec.length == C.LENGTH_UNSET ? file.length() - dataSpec.position : dataSpec.length + position;
        bytesRemaining = dataLength - position;

        if (bytesRemaining < 0) {
            throw new EOFException();
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        } else if (bytesRemaining == 0) {
            // end of input
            return -1;
        }

        int bytesRead = file.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
        if (bytesRead > 0) {
            bytesRemaining -= bytesRead;
        }

        // The flushing cipher tracks its position across calls, so bytes must be decrypted in file
        // order.
        decryptor.updateInPlace(buffer, offset, bytesRead);
        return bytesRead;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        if (file != null) {
            file.close();
            file = null;
        }
    }
}

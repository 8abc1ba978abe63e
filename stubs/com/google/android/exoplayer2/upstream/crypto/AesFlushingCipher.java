// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.upstream.crypto.AesFlushingCipher
// (ExoPlayer is not served): working replacement, AES in CTR mode. The counter block is the 8-byte
// nonce followed by the 8-byte block counter (big-endian, incremented as one 128-bit number like
// javax.crypto's AES/CTR), starting at block offset / 16; an offset inside a block skips that
// block's first offset % 16 key-stream bytes. Encrypting and decrypting are the same operation, so
// data written from any offset can be read back from any offset. Output is produced for every input
// byte at once (nothing is held back for a full block).
package com.google.android.exoplayer2.upstream.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AesFlushingCipher {

    private static final int BLOCK_SIZE = 16;

    private final Cipher blockCipher;
    private final byte[] counterBlock = new byte[BLOCK_SIZE];
    private final byte[] keyStream = new byte[BLOCK_SIZE];
    private int keyStreamPosition;

    /**
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE (the same for CTR).
     * @param secretKey the AES key (16, 24 or 32 bytes).
     * @param nonce the upper 8 bytes of the counter block.
     * @param offset the byte position in the stream where this cipher starts.
     */
    public AesFlushingCipher(int mode, byte[] secretKey, long nonce, long offset) {
        if (mode != Cipher.ENCRYPT_MODE && mode != Cipher.DECRYPT_MODE) {
            throw new IllegalArgumentException("Unsupported mode: " + mode);
        }
        try {
            blockCipher = Cipher.getInstance("AES/ECB/NoPadding");
            blockCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey, "AES"));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        ByteBuffer.wrap(counterBlock).putLong(nonce).putLong(offset / BLOCK_SIZE);
        nextKeyStreamBlock();
        keyStreamPosition = (int) (offset % BLOCK_SIZE);
    }

    public void updateInPlace(byte[] data, int offset, int length) {
        update(data, offset, length, data, offset);
    }

    public void update(byte[] in, int inOffset, int length, byte[] out, int outOffset) {
        for (int i = 0; i < length; i++) {
            if (keyStreamPosition == BLOCK_SIZE) {
                nextKeyStreamBlock();
            }
            out[outOffset + i] = (byte) (in[inOffset + i] ^ keyStream[keyStreamPosition++]);
        }
    }

    /** Encrypts the counter block into the key stream, then increments the counter. */
    private void nextKeyStreamBlock() {
        try {
            blockCipher.doFinal(counterBlock, 0, BLOCK_SIZE, keyStream, 0);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        for (int i = BLOCK_SIZE - 1; i >= 0; i--) {
            if (++counterBlock[i] != 0) {
                break;
            }
        }
        keyStreamPosition = 0;
    }
}

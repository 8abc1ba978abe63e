package com.zenvivex.patephone.infrastructure.player;

import android.os.Build;
import android.text.TextUtils;

import com.zenvivex.patephone.infrastructure.util.AppUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An encrypted file header that is placed at the beginning of each encrypted file.
 * A total of 52 bytes:
 * - 8 bytes, long, length
 * - 8 bytes, long, offset (used as the nonce of the data cipher)
 * - 8 bytes, long, timestamp
 * - 8 bytes, long, checksum
 * - 20 bytes, SHA-1 signature
 *
 * After the Header a Control of 48 bytes follows: the encrypted SHA-256 signature of the header.
 *
 * Immediately after the Control, the encrypted data follows.
 */
public final class EncryptedFileHeader {

    private long length;
    private long offset;
    private long timestamp;
    private long checksum;
    private byte[] signature;

    public EncryptedFileHeader() {
        length = 0;
        offset = 0;
        timestamp = 0;
        checksum = 0;
        signature = null;
    }

    /**
     * Fields are read big-endian in the same order toBytes writes them. Fewer than 52 bytes makes
     * ByteBuffer throw BufferUnderflowException.
     */
    public static EncryptedFileHeader fromBytes(byte[] headerBytes) {
        EncryptedFileHeader header = new EncryptedFileHeader();
        ByteBuffer headerBuffer = ByteBuffer.wrap(headerBytes);
        header.length = headerBuffer.getLong();
        header.offset = headerBuffer.getLong();
        header.timestamp = headerBuffer.getLong();
        header.checksum = headerBuffer.getLong();
        byte[] signature = new byte[20];
        headerBuffer.get(signature, 0, 20);
        header.signature = signature;
        return header;
    }

    /**
     * Serializes the header to bytes.
     * @return byte[]
     */
    public byte[] toBytes() {
        // A missing signature is filled with the same default digest that setSignature uses for an
        // empty pass. This call therefore changes the header and never writes null.
        if (signature == null) {
            signature = AppUtils.sha1("DEFAULT_PASS");
        }

        ByteBuffer buffer = ByteBuffer.allocate(52);
        buffer.putLong(this.length);
        buffer.putLong(this.offset);
        buffer.putLong(this.timestamp);
        buffer.putLong(this.checksum);
        // The 52-byte buffer assumes a 20-byte SHA-1 digest. Any longer value would overflow it.
        buffer.put(this.signature);
        return buffer.array();
    }

    /**
     * Returns a SHA-256 signature of the header.
     * The signature is used for verification of the header.
     * @return byte[]
     */
    byte[] computeSignature() {
        // The signature covers all 52 bytes, so changing any field, including the timestamp,
        // changes the expected control.
        return AppUtils.sha256(this.toBytes());
    }

    /**
     * Encrypts the SHA-256 signature of the header.
     * The signature is used for verification of the header.
     * @return byte[]
     */
    public byte[] encrypt(byte[] key, byte[] iv, boolean useCbc) throws Exception {
        return transform(Cipher.ENCRYPT_MODE, key, iv, this.computeSignature(), useCbc);
    }

    /**
     * Returns true if metadata matches this header.
     * @return boolean
     */
    public boolean matches(long timestamp, long checksum, String signature) {
        // Only the SHA-1 digest of the pass is stored, so the given string is hashed before
        // comparing.
        byte[] sign = AppUtils.sha1(TextUtils.isEmpty(signature) ? "DEFAULT_PASS" : signature);
        return timestamp == this.timestamp
                && checksum == this.checksum
                && Arrays.equals(sign, this.signature);
    }

    /**
     * Decrypts SHA-256 signature.
     * @return byte[]
     */
    static byte[] decrypt(byte[] key, byte[] iv, byte[] sign, boolean useCbc) throws Exception {
        return transform(Cipher.DECRYPT_MODE, key, iv, sign, useCbc);
    }

    /**
     * Encrypts or decrypts data using AES algorithm, according to mode.
     * @return byte[]
     */
    private static byte[] transform(int mode, byte[] key, byte[] iv, byte[] data, boolean useCbc) throws Exception {
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        Cipher cipher;
        // On Android P and later, CBC is chosen whatever useCbc says, so ECB through the BC
        // provider is reachable only on older versions. A 32-byte SHA-256 digest padded to whole
        // 16-byte blocks gives the 48-byte control.
        if (useCbc || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(mode, secretKey, ivParameterSpec);
        } else {
            // ECB takes no IV, so iv is ignored on this branch.
            cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
            cipher.init(mode, secretKey);
        }
        return cipher.doFinal(data);
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getOffset() {
        return this.offset;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setChecksum(long checksum) {
        this.checksum = checksum;
    }

    public void setSignature(String pass) {
        if (TextUtils.isEmpty(pass)) {
            this.signature = AppUtils.sha1("DEFAULT_PASS");
        } else {
            this.signature = AppUtils.sha1(pass);
        }
    }
}

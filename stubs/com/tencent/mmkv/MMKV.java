// Stand-in for Tencent MMKV (served, but its native library cannot load off a device): a small
// key-value store of numbers kept on disk in the app's files dir, written through on each change.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class MMKV {
    private static File rootDir;
    private static MMKV defaultInstance;

    private final File file;
    private final Properties values = new Properties();

    /**
     * Values are kept as a java.util.Properties text file, not in MMKV's memory-mapped binary
     * format, so this store can't share files with the library; a file that fails to load silently
     * gives an empty store.
     */
    private MMKV(File file) {
        this.file = file;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                values.clear();
            }
        }
    }

    public static synchronized String initialize(Context context) {
        File dir = new File(context.getFilesDir(), "mmkv");
        if (!dir.equals(rootDir)) {
            rootDir = dir;
            rootDir.mkdirs();
            defaultInstance = null;
        }
        return rootDir.getAbsolutePath();
    }

    public static synchronized MMKV defaultMMKV() {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        if (defaultInstance == null) {
            defaultInstance = new MMKV(new File(rootDir, "mmkv.default"));
        }
        return defaultInstance;
    }

    public synchronized boolean encode(String key, int value) {
        return put(key, Long.toString(value));
    }

    public synchronized boolean encode(String key, long value) {
        return put(key, Long.toString(value));
    }

    public synchronized int decodeInt(String key, int defaultValue) {
        String value = values.getProperty(key);
        return value != null ? (int) Long.parseLong(value) : defaultValue;
    }

    public synchronized long decodeLong(String key, long defaultValue) {
        String value = values.getProperty(key);
        return value != null ? Long.parseLong(value) : defaultValue;
    }

    public synchronized String[] allKeys() {
        return values.stringPropertyNames().toArray(new String[0]);
    }

    /**
     * Rewrites the whole file on every change, where the library appends to its mapped file; on a
     * failed write it returns false, but the new value stays in memory.
     */
    private boolean put(String key, String value) {
        values.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

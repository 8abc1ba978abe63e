/*
 * Stores play progress, download progress, state and two timestamps per book in MMKV, and pushes
 * play progress to the server. migrateLegacyDatabase copies LegacyDatabase rows into the same
 * keys, then sets a flag through Prefs.setKvDb. uploadPending batches books that have a local
 * timestamp key and stamps them all with one shared time on success. uploadProgress sends a single
 * book and stamps it with the reply time. Reads of a missing key return 0.
 */
package com.zenvivex.patephone.infrastructure.storage;

import android.content.Context;
import android.os.Process;
import android.util.SparseArray;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.BaseResponse;
import com.zenvivex.patephone.infrastructure.model.Progress;
import com.zenvivex.patephone.infrastructure.util.Prefs;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Progress per book kept in MMKV under keys "prefix/bookId". store is null until init() runs, so
 * every other method must be called after it.
 */
public class ProgressStore {
    /**
     * volatile so the double-checked getInstance publishes a fully built instance.
     */
    private static volatile ProgressStore instance;

    private MMKV store;

    public static ProgressStore getInstance() {
        if (instance == null) {
            synchronized (ProgressStore.class) {
                if (instance == null) {
                    instance = new ProgressStore();
                }
            }
        }

        return instance;
    }

    private ProgressStore() {
    }

    /**
     * Initializes MMKV and binds the default instance; it erases no data.
     */
    public void init(Context context) {
        MMKV.initialize(context);
        store = MMKV.defaultMMKV();
    }

    public void migrateLegacyDatabase(Context context) {
        LegacyDatabase legacy = new LegacyDatabase(context);

        SparseArray<ProgressRecord> records = legacy.readRecords();
        for (int i = 0; i < records.size(); i++) {
            int record_key = records.keyAt(i);
            ProgressRecord record = records.get(record_key);

            // Keys come from buildKey, so book 42 writes "lts/42", "sts/42", "s/42", "pp/42" and
            // "dp/42"; encode overwrites any value already there.
            store.encode(buildKey("lts", record_key), record.localTimestamp);
            store.encode(buildKey("sts", record_key), record.serverTimestamp);
            store.encode(buildKey("s", record_key), record.state);
            store.encode(buildKey("pp", record_key), record.playProgress);
            store.encode(buildKey("dp", record_key), record.downloadProgress);
        }

        // The flag is also set when readRecords found no rows or caught an SQLiteException.
        Prefs.setKvDb(true, context);
    }

    public long getLocalTimestamp(int book_id) {
        return store.decodeLong(buildKey("lts", book_id), 0L);
    }

    public long getServerTimestamp(int book_id) {
        return store.decodeLong(buildKey("sts", book_id), 0L);
    }

    public int getState(int book_id) {
        return store.decodeInt(buildKey("s", book_id), 0);
    }

    public void setState(int book_id, int state) {
        store.encode(buildKey("s", book_id), state);
    }

    public void setPlayProgress(int book_id, int progress) {
        store.encode(buildKey("pp", book_id), progress);
    }

    public int getPlayProgress(int book_id) {
        return store.decodeInt(buildKey("pp", book_id), 0);
    }

    public void setServerTimestamp(int book_id, long timestamp) {
        store.encode(buildKey("sts", book_id), timestamp);
    }

    public void setDownloadProgress(int book_id, int progress) {
        store.encode(buildKey("dp", book_id), progress);
    }

    public int getDownloadProgress(int book_id) {
        return store.decodeInt(buildKey("dp", book_id), 0);
    }

    public void uploadPendingAsync() {
        // Runs on a new thread per call, so the key scan and request setup stay off the caller's
        // thread.
        new Thread(this::uploadPending).start();
    }

    @SuppressWarnings("ComparatorResultComparison")
    private void uploadPending() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // A null key array ends the run with nothing sent.
        String[] keys = store.allKeys();
        if (keys == null) return;

        long now = new Date().getTime();
        final List<Progress> uploads = new ArrayList<>();

        for (String k : keys) {
            // Only "lts/" keys select books, so a book enters the batch only if it has a local
            // timestamp key; in this class only migrateLegacyDatabase writes one.
            if (!k.startsWith("lts")) continue;

            // Splitting "lts/42" on "/" gives ["lts", "42"], so index 1 parses to book 42.
            int book_id = Integer.parseInt(k.split("/")[1]);
            long sts = getServerTimestamp(book_id);

            // A server timestamp of 0, the default for a book never stamped, or any stored time
            // before now selects the book.
            if (sts == 0 || Long.compare(sts, now) < 0) {
                int pp = getPlayProgress(book_id);

                // Books with no play progress are left out.
                if (pp > 0) {
                    Progress progress = new Progress();
                    progress.setProductId(book_id);
                    progress.setProgress(pp);

                    uploads.add(progress);
                }
            }
        }

        if (uploads.size() > 0) {
            ApiClient.getInstance().getApi().sendProgressList(uploads).enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.isSuccessful()) {
                        BaseResponse body = response.body();
                        if (body != null && body.isSuccess()) {
                            for (Progress p : uploads) {
                                // Every uploaded book gets the same now taken before the request;
                                // on failure nothing is stamped.
                                setServerTimestamp(p.getProductId(), now);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                }
            });
        }
    }

    public void uploadProgress(int book_id) {
        final Progress progress = new Progress(book_id, getPlayProgress(book_id));

        ApiClient.getInstance().getApi().sendProgress(progress).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    BaseResponse body = response.body();
                    if (body != null && body.isSuccess()) {
                        // Unlike the batch upload, the stamp here is the time the successful reply
                        // arrives.
                        setServerTimestamp(progress.getProductId(), new Date().getTime());
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
            }
        });
    }

    private static String buildKey(String prefix, int book_id) {
        // Locale.US keeps the number in ASCII digits, so keys stay identical whatever the device
        // locale.
        return String.format(Locale.US,"%s/%d", prefix, book_id);
    }
}

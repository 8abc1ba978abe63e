/*
 * Accumulates listening time per book in a local SQLite table and periodically uploads the totals.
 * recordProgress adds wall-clock seconds, scaled by playback speed, to each book's row.
 * startFlushing opens the database and schedules flushTask on a Handler every 30 seconds. Each
 * flush reads rows with more than one second, subtracts the amounts it will send, and uploads
 * them; a failed upload adds them back through restoreProgress. The syncing flag keeps one flush
 * in flight at a time.
 */
package com.zenvivex.patephone.infrastructure.player;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.api.ApiService;
import com.zenvivex.patephone.infrastructure.model.BaseResponse;
import com.zenvivex.patephone.infrastructure.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

class StatsDatabase extends SQLiteOpenHelper {

    /**
     * True while pending stats are being sent to the server.
     */
    private boolean syncing = false;

    /**
     * StatsDatabase type.
     */
    private final StatsType type;

    /**
     * Table name.
     */
    private final String tableName;

    /**
     * Sqlite database object.
     */
    private SQLiteDatabase database;

    /**
     * Handler for periodical database tasks.
     */
    private final Handler handler;

    /**
     * Last playback timestamp, in seconds.
     */
    private long lastTimestamp;

    /**
     * ADS gets its own file, table and endpoint; SUBSCRIPTION and NONE share stats.db, the stats
     * table and sendWriteDurationStats.
     */
    enum StatsType {
        SUBSCRIPTION,
        ADS,
        NONE
    }

    /**
     * Creates stats database for given type.
     * @param type StatsType
     * @return StatsDatabase
     */
    static StatsDatabase create(StatsType type, Context context) {
        if (type == StatsType.ADS) {
            return new StatsDatabase("stats_ad.db", 2, type, context);
        } else {
            return new StatsDatabase("stats.db", 2, type, context);
        }
    }

    /**
     * Creates a database.
     * @param dbName String
     * @param dbVersion Int
     * @param type StatsType
     * @param context Context
     */
    private StatsDatabase(String dbName, int dbVersion, StatsType type, Context context) {
        // Version 2; databases created at version 1 gain the downloaded column in onUpgrade.
        super(context, dbName, null, dbVersion);
        this.type = type;

        if (this.type == StatsType.ADS) {
            this.tableName = "stats_ad";
        } else {
            this.tableName = "stats";
        }
        // A Handler built without a Looper binds to the constructing thread's Looper, so flushTask
        // and its database work run on that thread.
        this.handler = new Handler();

        this.lastTimestamp = 0;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // bookId is the primary key, so each book has one row whose progress accumulates seconds.
        database.execSQL("CREATE TABLE " + this.tableName + " (bookId INTEGER PRIMARY KEY, progress REAL DEFAULT 0, downloaded INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            database.execSQL("ALTER TABLE " + this.tableName + " ADD COLUMN downloaded INTEGER DEFAULT 0");
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Overridden so that a downgrade does not throw.
    }

    StatsType getType() {
        return this.type;
    }

    void startFlushing() {
        // Opens the writable database and posts the first flush 30 seconds later; flushTask
        // reposts itself after that.
        this.database = this.getWritableDatabase();
        this.handler.postDelayed(this.flushTask, 30 * 1000);
    }

    /**
     * Returns the seconds credited. Example: lastTimestamp 100, now 110, speed 1.5 gives duration
     * 15, which is returned, and lastTimestamp becomes 110.
     */
    int recordProgress(boolean customSource, int bookId, boolean downloaded, float speed) {
        // The first call, a custom source or a non-positive bookId only resets the baseline, so
        // that interval is never counted.
        if (customSource || bookId <= 0 || this.lastTimestamp <= 0) {
            this.lastTimestamp = System.currentTimeMillis() / 1000;
            return 0;
        }
        if (this.database == null) {
            this.startFlushing();
        }

        long stamp = System.currentTimeMillis() / 1000;
        long duration = (long)((stamp - this.lastTimestamp) * speed);
        // When the scaled time truncates to 0, lastTimestamp is kept, so the elapsed time carries
        // over to the next call.
        if (duration > 0) {
            this.lastTimestamp = stamp;

            // UPDATE adds to an existing row and does nothing if there is none. The following
            // INSERT creates a missing row and is ignored for an existing one. Reversing the order
            // would add the duration twice to a new row.
            this.database.execSQL(
                    "UPDATE OR IGNORE " + this.tableName + " SET progress=progress+" + duration +
                                ",downloaded=" + (downloaded ? 1 : 0) +
                            " WHERE bookId=" + bookId
            );
            this.database.execSQL(
                    "INSERT OR IGNORE INTO " + this.tableName +
                            " (bookId, progress, downloaded) VALUES (" + bookId + "," + duration + "," + (downloaded ? 1 : 0) + ")"
            );
        }
        return (int)duration;
    }

    /**
     * Runnable for flushing pending stats to the server.
     */
    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            flushPendingStats();
            // Reposted even when the flush returned early, so flushing continues until close
            // removes the callback.
            handler.postDelayed(this, 30 * 1000);
        }
    };

    /**
     * Flushes pending stats to the server.
     */
    private void flushPendingStats() {
        // Offline flushes are skipped without touching syncing, and the rows wait for a later run.
        if (! AppUtils.isNetworkAvailable(false, null)) {
            return;
        }
        // While an upload is in flight its amounts are already subtracted, so re-reading now would
        // send only newer progress, but any restore would then overlap.
        if (this.syncing) {
            return;
        }

        this.syncing = true;

        if (this.database == null) {
            this.startFlushing();
        }

        // Rows at 1 second or less are left to accumulate.
        Cursor cursor = this.database.rawQuery("SELECT bookId,progress,downloaded FROM " + this.tableName + " WHERE progress>1", null);
        final List<ApiService.StatsRecord> records = new ArrayList<>();
        while (cursor.moveToNext()) {
            int bookId = cursor.getInt(cursor.getColumnIndexOrThrow("bookId"));
            // getInt truncates the REAL progress; 12.7 is read as 12, and after subtracting 12,
            // 0.7 remains for a later flush.
            int progress = cursor.getInt(cursor.getColumnIndexOrThrow("progress"));
            boolean downloaded = cursor.getInt(cursor.getColumnIndexOrThrow("downloaded")) == 1;

            // The record receives the inverse of the stored downloaded flag.
            records.add(new ApiService.StatsRecord(bookId, progress, ! downloaded));
        }
        cursor.close();

        if (records.size() > 0) {
            // Progress is subtracted before the upload, so time recorded meanwhile accumulates
            // separately and a restore adds back only what was sent.
            this.database.beginTransaction();
            try {
                for (ApiService.StatsRecord record : records) {
                    this.database.execSQL("UPDATE " + this.tableName + " SET progress=progress-" + record.duration + " WHERE bookId=" + record.product_id);
                }
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
                // VACUUM runs after endTransaction because SQLite does not allow it inside a
                // transaction.
                this.database.execSQL("VACUUM");
            }

            this.uploadStats(records);
        } else {
            // With nothing to send no callback will clear syncing, so it is cleared here.
            this.syncing = false;
        }
    }

    private void uploadStats(final List<ApiService.StatsRecord> records) {
        // Upload stats to the appropriate endpoint based on the db type
        if (this.type == StatsType.ADS) {
            ApiClient.getInstance().getApi().sendAdStats(records).enqueue(new retrofit2.Callback<BaseResponse>() {
                @Override
                public void onResponse(retrofit2.Call<BaseResponse> call, retrofit2.Response<BaseResponse> response) {
                    // A non-2xx response, an empty body or a body reporting failure all count as
                    // failure, and the subtracted amounts are restored.
                    if (!response.isSuccessful() || response.body() == null || !response.body().isSuccess()) {
                        restoreProgress(records);
                    }
                    syncing = false;
                }

                @Override
                public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
                    restoreProgress(records);
                    syncing = false;
                }
            });
        } else {
            ApiClient.getInstance().getApi().sendWriteDurationStats(records).enqueue(new retrofit2.Callback<BaseResponse>() {
                @Override
                public void onResponse(retrofit2.Call<BaseResponse> call, retrofit2.Response<BaseResponse> response) {
                    if (!response.isSuccessful() || response.body() == null || !response.body().isSuccess()) {
                        restoreProgress(records);
                    }
                    syncing = false;
                }

                @Override
                public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
                    restoreProgress(records);
                    syncing = false;
                }
            });

        }
    }

    /**
     * Runs on a callback that may arrive after close; a null database is reopened through
     * startFlushing, which also restarts the periodic flush.
     */
    private void restoreProgress(List<ApiService.StatsRecord> records) {
        if (this.database == null) {
            this.startFlushing();
        }
        this.database.beginTransaction();
        try {
            for (ApiService.StatsRecord record : records) {
                this.database.execSQL("UPDATE " + this.tableName + " SET progress=progress+" + record.duration + " WHERE bookId=" + record.product_id);
            }
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Closes database connection.
     */
    @Override
    public void close() {
        // Removing flushTask stops future flushes; an upload already sent can still report back
        // afterwards.
        this.handler.removeCallbacks(this.flushTask);
        this.database.close();
        this.database = null;
    }
}

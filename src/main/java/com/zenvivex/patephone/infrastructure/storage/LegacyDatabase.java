/*
 * Opens the older storage.db only to read each book's progress row into a SparseArray keyed by
 * book id, which ProgressStore copies into MMKV. The create, upgrade and downgrade hooks do
 * nothing, so this helper never builds or changes the schema. When the books table is absent the
 * query throws SQLiteException, which readRecords swallows before returning whatever it collected.
 */
package com.zenvivex.patephone.infrastructure.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.SparseArray;

@Deprecated
public class LegacyDatabase extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "storage.db";

    public static final String BOOKS_TABLE = "books";

    /**
     * Column names of the books table, with _ID from BaseColumns.
     */
    public static class Book implements BaseColumns {
        public static final String PRODUCT_ID = "bookid";
        public static final String STATE = "state";
        public static final String PLAY_PROGRESS = "play_progress";
        public static final String DOWN_PROGRESS = "down_progress";
        public static final String LOCAL_TIME_STAMP = "localtimestamp";
        public static final String SERVER_TIME_STAMP = "servertimestamp";
    }

    LegacyDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    SparseArray<ProgressRecord> readRecords() {
        SparseArray<ProgressRecord> result = new SparseArray<>();

        // Both the database and the cursor are closed by try-with-resources, including when the
        // query throws.
        // Every column is read, since a table of an older schema lacks the timestamp columns.
        try (SQLiteDatabase db = this.getWritableDatabase();
             Cursor cursor = db.query(BOOKS_TABLE, null,
                 null, null, null, null, null)) {
            // moveToFirst is only called on a non-empty cursor, so an empty table yields an empty
            // array.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    int bookId = cursor.getInt(cursor.getColumnIndex(Book.PRODUCT_ID));

                    ProgressRecord progress = new ProgressRecord();
                    progress.state = cursor.getInt(cursor.getColumnIndex(Book.STATE));
                    progress.playProgress = cursor.getInt(cursor.getColumnIndex(Book.PLAY_PROGRESS));
                    progress.downloadProgress = cursor.getInt(cursor.getColumnIndex(Book.DOWN_PROGRESS));

                    // On a table without these columns getColumnIndex returns -1 and the
                    // timestamps stay 0.
                    if (cursor.getColumnIndex(Book.LOCAL_TIME_STAMP) != -1) {
                        progress.localTimestamp = cursor.getLong(cursor.getColumnIndex(Book.LOCAL_TIME_STAMP));
                    }
                    if (cursor.getColumnIndex(Book.SERVER_TIME_STAMP) != -1) {
                        progress.serverTimestamp = cursor.getLong(cursor.getColumnIndex(Book.SERVER_TIME_STAMP));
                    }

                    // A repeated book id replaces the earlier record, so the last row read wins.
                    result.put(bookId, progress);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ignored) {
        }

        return result;
    }

    /**
     * Empty, so opening a missing storage.db creates an empty file with no books table, and
     * readRecords then returns an empty array.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Overridden so a file whose version is above 2 opens without the exception the default
     * onDowngrade throws.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

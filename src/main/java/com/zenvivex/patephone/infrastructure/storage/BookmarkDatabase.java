/*
 * Creates bookmarks.db with a single bookmarks table and inserts bookmark rows into it, opening
 * and closing the database for each insert.
 */
package com.zenvivex.patephone.infrastructure.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class BookmarkDatabase extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "bookmarks.db";

    public static final String BOOKMARKS_TABLE = "bookmarks";

    /**
     * _ID is the INTEGER PRIMARY KEY, so SQLite assigns it on insert; insertBookmark fills the
     * other columns.
     */
    private static final String CREATE_BOOKMARKS_TABLE =
        "CREATE TABLE " + BOOKMARKS_TABLE + " (" +
            BaseColumns._ID + " INTEGER PRIMARY KEY," +
            "bookid" + " INTEGER," +
            "remoteId" + " INTEGER," +
            "title" + " TEXT," +
            "timestamp" + " TEXT " +
        ")";

    public BookmarkDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_BOOKMARKS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    public void insertBookmark(String title, int timestamp, int book_id) {
        ContentValues values = new ContentValues();
        values.put("bookid", book_id);
        values.put("timestamp", timestamp);
        values.put("title", title);
        // remoteId is always written as 0 by this method.
        values.put("remoteId", 0);

        SQLiteDatabase db = getWritableDatabase();
        // SQLite uses the "nullable" argument only when values is empty, which cannot happen here
        // since four columns are set.
        db.insert(BOOKMARKS_TABLE, "nullable", values);
        // Closing after each insert means every call reopens the database through
        // getWritableDatabase.
        db.close();
    }
}

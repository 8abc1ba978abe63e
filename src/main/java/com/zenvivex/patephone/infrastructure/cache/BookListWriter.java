package com.zenvivex.patephone.infrastructure.cache;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.model.Book;
import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Runnable that serialises a book list to JSON and overwrites a private file.
 */
public class BookListWriter implements Runnable {

    private final List<Book> books;
    private final String fileName;
    private final Context context;

    /**
     * Creates a BookListWriter to serialise the given list to a file.
     *
     * @param books    the list to persist
     * @param fileName destination file name inside the app's files directory
     * @param context  Android context
     */
    BookListWriter(List<Book> books, String fileName, Context context) {
        super();
        // Holds the caller's list, not a copy, so changes made before run() are written too.
        this.books = books;
        this.fileName = fileName;
        this.context = context;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // Gson can throw if the list changes during serialisation; only IOException is caught
        // below.
        String json = new Gson().toJson(books);
        if (json == null) {
            return;
        }

        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            // The platform default charset is used, and readers decode with the same default.
            fos.write(json.getBytes());
        } catch (IOException ignored) {
        }
    }
}

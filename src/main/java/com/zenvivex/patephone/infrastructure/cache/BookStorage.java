/*
 * Reads and writes book data as JSON files in the app's private files directory using Gson,
 * through one lazily created shared instance. Lists are read synchronously by readList, which
 * turns a missing or unparsable file into an empty list. The current book is read by loadCurrent
 * and written asynchronously on a single background thread, so successive saveCurrent calls write
 * current.json in the order they were submitted.
 */
package com.zenvivex.patephone.infrastructure.cache;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.model.Book;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class BookStorage {

    /**
     * Volatile so a thread that sees a non-null reference also sees the fully constructed object,
     * which the double-checked locking in getInstance depends on.
     */
    private static volatile BookStorage instance = null;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static BookStorage getInstance() {
        BookStorage localInstance = instance;
        if (localInstance == null) {
            synchronized (BookStorage.class) {
                // Read again under the lock because another thread may have created the instance
                // between the first check and taking the lock.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new BookStorage();
                }
            }

        }
        return localInstance;
    }

    private BookStorage() {
    }

    void deleteFile(String name, Context context) {
        context.deleteFile(name);
    }

    @Deprecated
    public List<Book> loadViewed(Context ctx) {
        return readList("viewed.json", ctx);
    }

    @Deprecated
    public List<Book> loadCloud(Context ctx) {
        return readList("cloud.json", ctx);
    }

    List<Book> loadLocal(Context ctx) {
        return readList("local.json", ctx);
    }

    /**
     * Any failure, including a missing file or malformed JSON, is swallowed and yields an empty
     * list, so callers never receive null.
     */
    private List<Book> readList(String name, Context ctx) {
        List<Book> list = null;

        InputStreamReader isr = null;
        try {
            FileInputStream fis = ctx.openFileInput(name);

            isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);

            // Read in the cache file as a TypeToken list
            final Type type = new TypeToken<ArrayList<Book>>() {}.getType();
            list = new Gson().fromJson(bufferedReader, type);
        } catch (Throwable e) {
        } finally {
            try {
                if (isr != null) {
                    // Closing the reader also closes the FileInputStream it wraps; when
                    // openFileInput throws, isr is still null and nothing is open.
                    isr.close();
                }
            } catch (IOException ignored) {
            }
        }

        // Gson returns null for an empty file, and this branch turns that into an empty list as
        // well.
        if (list == null) {
            list = new ArrayList<>();
        }

        return list;
    }

    /**
     * Unlike readList, this returns null when current.json is absent or cannot be parsed, so
     * callers must handle a missing current book.
     */
    public Book loadCurrent(Context ctx) {
        Book book = null;

        InputStreamReader isr = null;
        try {
            FileInputStream fis = ctx.openFileInput("current.json");

            isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);

            // Read in the cache file as a TypeToken
            final Type type = new TypeToken<Book>() {}.getType();
            book = new Gson().fromJson(bufferedReader, type);
        } catch (Throwable e) {
        } finally {
            try {
                if (isr != null) {
                    isr.close();
                }
            } catch (IOException ignored) {
            }
        }

        return book;
    }

    /**
     * Asynchronously serialises the given book to current.json.
     *
     * @param book book whose state is saved to current.json
     * @param ctx  Android context
     */
    public void saveCurrent(Book book, Context ctx) {
        CurrentBookSaver jw = new CurrentBookSaver(book, ctx);
        try {
            // If the executor rejects the task, the save is dropped and current.json keeps its
            // previous content.
            executor.execute(jw);
        } catch (RejectedExecutionException e) {
            // ignoring
        }
    }

    private final class CurrentBookSaver implements Runnable {
        private final Book book;
        private final Context context;

        CurrentBookSaver(Book book, Context context) {
            super();
            this.book = book;
            this.context = context;
        }

        @Override
        public void run() {
            // Runs on the executor thread, so lowering its priority keeps the file write from
            // competing with UI work.
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);

            String json = new Gson().toJson(book);
            if (json == null) {
                return;
            }

            // MODE_PRIVATE truncates and replaces any existing current.json rather than appending
            // to it.
            try (FileOutputStream fos = context.openFileOutput(
                    "current.json", Context.MODE_PRIVATE)) {
                fos.write(json.getBytes());
            } catch (IOException ignored) {
            }
        }
    }

}

/*
 * Reads the bookmarks of the argument book into a ContentsEntryAdapter on a worker thread, then
 * hands the filled adapter to the list on the main thread through a handler. The book is read in
 * onCreate and the views are found in onCreateView. Loading starts in onViewCreated, and the
 * result is dropped if the view is gone by the time it arrives. The empty message shows when there
 * is no book or the query returns no rows.
 */
package com.zenvivex.patephone.ui.player;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.storage.BookmarkDatabase;

/**
 * Bookmarks of the book in the "book" argument, read from the table PlayerFragment writes them to
 * (BookmarkDatabase, "timestamp" = position in whole seconds). A tap sends "player.seek" to
 * PlayerService with the bookmark's position and closes the contents screen.
 */
public class BookmarksFragment extends Fragment {

    private Book book;
    /**
     * The handler is bound to the main looper, so showBookmarks runs on the UI thread, as
     * setAdapter and setVisibility require.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments book stays null, and onViewCreated then only shows the empty
            // message.
            book = (Book) args.getSerializable("book");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmarks, container, false);

        RecyclerView list = view.findViewById(R.id.bookmarks_list);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));

        emptyView = view.findViewById(R.id.bookmarks_empty);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (book == null) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        // The database is read on a worker thread, as PlayerFragment writes it on one.
        final Context context = view.getContext().getApplicationContext();
        final int bookId = book.getBookId();
        new Thread(() -> {
            ContentsEntryAdapter loaded = readBookmarks(context, bookId);
            handler.post(() -> showBookmarks(loaded));
        }).start();
    }

    private ContentsEntryAdapter readBookmarks(Context context, int bookId) {
        // The adapter is filled on the worker thread, but the UI touches it only after
        // showBookmarks attaches it on the main thread.
        ContentsEntryAdapter result = new ContentsEntryAdapter(this, book);
        BookmarkDatabase bookmarkDatabase = new BookmarkDatabase(context);
        SQLiteDatabase db = bookmarkDatabase.getReadableDatabase();
        // The book id is bound as a selection argument. Casting the timestamp orders positions
        // numerically, so 95 comes before 600 even if the values are stored as text. Bookmarks
        // with the same second follow _ID order.
        Cursor cursor = db.query(BookmarkDatabase.BOOKMARKS_TABLE,
                new String[]{"title", "timestamp"},
                "bookid = ?", new String[]{Integer.toString(bookId)},
                null, null, "CAST(timestamp AS INTEGER), " + BaseColumns._ID);
        try {
            while (cursor.moveToNext()) {
                // The whole-second int is widened to long by add.
                result.add(cursor.getString(0), cursor.getInt(1));
            }
        } finally {
            // The finally block closes the cursor and the database even when reading a row throws.
            cursor.close();
            db.close();
        }
        return result;
    }

    private void showBookmarks(ContentsEntryAdapter loaded) {
        // The fragment's view may have been destroyed while the thread ran. The loaded adapter is
        // then discarded.
        if (getView() == null) {
            return;
        }
        ((RecyclerView) getView().findViewById(R.id.bookmarks_list)).setAdapter(loaded);
        emptyView.setVisibility(loaded.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }
}

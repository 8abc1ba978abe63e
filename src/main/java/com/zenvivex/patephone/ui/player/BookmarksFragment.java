package com.zenvivex.patephone.ui.player;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.storage.BookmarkDatabase;
import com.zenvivex.patephone.infrastructure.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Bookmarks of the book in the "book" argument, read from the table PlayerFragment writes them to
 * (BookmarkDatabase, "timestamp" = position in whole seconds). A tap sends "player.seek" to
 * PlayerService with the bookmark's position and closes the contents screen.
 */
public class BookmarksFragment extends Fragment {

    private Book book;
    private final List<Bookmark> bookmarks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BookmarkAdapter adapter;
    private View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            book = (Book) args.getSerializable("book");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmarks, container, false);

        adapter = new BookmarkAdapter();
        RecyclerView list = view.findViewById(R.id.bookmarks_list);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        list.setAdapter(adapter);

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
            List<Bookmark> loaded = readBookmarks(context, bookId);
            handler.post(() -> showBookmarks(loaded));
        }).start();
    }

    private static List<Bookmark> readBookmarks(Context context, int bookId) {
        List<Bookmark> result = new ArrayList<>();
        BookmarkDatabase bookmarkDatabase = new BookmarkDatabase(context);
        SQLiteDatabase db = bookmarkDatabase.getReadableDatabase();
        Cursor cursor = db.query(BookmarkDatabase.BOOKS_TABLE,
                new String[]{"title", "timestamp"},
                "bookid = ?", new String[]{Integer.toString(bookId)},
                null, null, "CAST(timestamp AS INTEGER), " + BaseColumns._ID);
        try {
            while (cursor.moveToNext()) {
                result.add(new Bookmark(cursor.getString(0), cursor.getInt(1)));
            }
        } finally {
            cursor.close();
            db.close();
        }
        return result;
    }

    private void showBookmarks(List<Bookmark> loaded) {
        if (getView() == null) {
            return;
        }
        bookmarks.clear();
        bookmarks.addAll(loaded);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(bookmarks.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onBookmarkClicked(Bookmark bookmark) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent seek = new Intent("player.command");
        seek.putExtra("player.command", "player.seek");
        seek.putExtra("book", book);
        seek.putExtra("seconds", (long) bookmark.seconds);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(seek);

        activity.finish();
    }

    private static class Bookmark {
        final String title;
        final int seconds;

        Bookmark(String title, int seconds) {
            this.title = title;
            this.seconds = seconds;
        }
    }

    private class BookmarkAdapter extends RecyclerView.Adapter<EntryViewHolder> {

        @NonNull
        @Override
        public EntryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_contents_entry, parent, false);
            return new EntryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull EntryViewHolder holder, int position) {
            Bookmark bookmark = bookmarks.get(position);
            holder.title.setText(bookmark.title);
            holder.time.setText(AppUtils.formatDuration(bookmark.seconds));
            holder.itemView.setOnClickListener(v -> onBookmarkClicked(bookmark));
        }

        @Override
        public int getItemCount() {
            return bookmarks.size();
        }
    }

    private static class EntryViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView time;

        EntryViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.entry_title);
            time = itemView.findViewById(R.id.entry_time);
        }
    }
}

/*
 * Shows a collection as one RecyclerView. Position 0 is a header with the title and HTML
 * description, then one row per book, then, while more books may follow, a progress row. Binding
 * the progress row asks the CollectionCallback to load more. getItemViewType fixes the row types
 * (2 header, 0 book, 1 progress), and the other methods subtract 1 for the header to get book
 * indexes. setBooks and setHeader each replace their part and redraw every row.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.shared.BookClickListener;
import com.zenvivex.patephone.ui.holders.BookViewHolder;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

public class CollectionDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface CollectionCallback extends BookClickListener {
        void onLoadMore();
    }

    private final LayoutInflater inflater;
    private final List<Book> books;
    /**
     * Receives book taps, since it is handed to every BookViewHolder, and also the load-more
     * requests.
     */
    private final CollectionCallback listener;

    /**
     * Starts true, so no progress row shows until setBooks reports that more books exist.
     */
    private boolean endReached;

    private String title;
    private Spanned description;

    public CollectionDetailsAdapter(Context context, CollectionCallback listener) {
        inflater = LayoutInflater.from(context);
        books = new ArrayList<>();
        this.listener = listener;
        this.endReached = true; // by default
    }

    private Book getBook(int position) {
        // Position 1 holds books[0]; the header and progress positions yield null.
        return getItemViewType(position) == 0 ? books.get(position - 1) : null;
    }

    @Override
    public long getItemId(int position) {
        // The header and progress rows both get id -1.
        return getItemViewType(position) == 0 ? books.get(position - 1).getBookId() : -1;
    }

    @Override
    public int getItemCount() {
        int itemCount = books.size();
        // The header row is always counted, as getItemViewType treats position 0 as the header in
        // every case, also before a title or description is set.
        itemCount += 1; // header
        if (!endReached) {
            itemCount += 1; // progress
        }
        return itemCount;
    }

    /**
     * The list is copied in place of the old one, not appended, so each call must pass every book
     * shown so far.
     */
    public void setBooks(List<Book> books, boolean endReached) {
        this.books.clear();
        if (books != null) {
            this.books.addAll(books);
        }
        this.endReached = endReached;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                View progress = inflater.inflate(R.layout.item_progress, parent, false);
                // The progress row needs no binding of its own, so an anonymous holder around the
                // inflated view is enough.
                return new RecyclerView.ViewHolder(progress) {};

            case 2:
                View headerLayout = inflater.inflate(R.layout.layout_collection_details_header, parent, false);
                return new HeaderViewHolder(headerLayout);

            case 0:
                // fall-through
            default:
                View root = inflater.inflate(R.layout.item_book, parent, false);
                BookViewHolder holder = new BookViewHolder(root);
                holder.setClickListener(listener);
                return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemViewType = holder.getItemViewType();
        switch (itemViewType) {
            case 0:
                BookViewHolder itemHolder = (BookViewHolder) holder;
                itemHolder.bind(getBook(position));
                break;

            case 1:
                // Runs on every bind of the progress row, including rebinds after
                // notifyDataSetChanged, so the callback can be asked more than once before new
                // books arrive.
                listener.onLoadMore();
                break;

            case 2:
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                headerHolder.titleView.setText(title);
                if (TextUtils.isEmpty(description)) {
                    headerHolder.descriptionView.setVisibility(View.GONE);
                    headerHolder.descriptionView.setText(null);
                } else {
                    headerHolder.descriptionView.setText(description);
                    headerHolder.descriptionView.setVisibility(View.VISIBLE);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 books and more to come there are 5 rows: 0 is the header, 1 to 3 are books and 4
        // is progress. When endReached is true, position 4 is never requested, because
        // getItemCount stops at 4.
        if (position == 0) {
            return 2;
        } else if (position == books.size() + 1) {
            return 1;
        }
        return 0;
    }

    public void setHeader(String title, String description) {
        // A null title or description keeps the previous value rather than clearing it.
        if (title != null) {
            this.title = title.trim();
        }
        if (description != null) {
            description = description.trim();
            // The overload with a flags argument exists only from Android N; older versions use
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.description = Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY);
            } else {
                this.description = Html.fromHtml(description);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row, for example after the layout manager was replaced.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    private final static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final CustomFontTextView titleView;
        private final CustomFontTextView descriptionView;

        HeaderViewHolder(View root) {
            super(root);
            titleView = root.findViewById(R.id.collection_title);
            descriptionView = root.findViewById(R.id.collection_description);
            // Lets links inside the HTML description be tapped.
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}

/*
 * Shows a list of authors in a RecyclerView and turns taps into deep-link navigation. setAuthors
 * replaces the backing list and reports the new size to the ItemCountListener inherited from
 * BaseRecyclerAdapter. Each AuthorViewHolder gets two handlers: one opens the tapped author, the
 * other opens a book read from the tapped view's tag.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Author;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.util.AppUtils;
import com.zenvivex.patephone.infrastructure.util.DeepLinks;
import com.zenvivex.patephone.ui.holders.AuthorViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AuthorListAdapter extends BaseRecyclerAdapter {

    private final AppCompatActivity activity;
    private final LayoutInflater inflater;
    private final List<Author> authors;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createAuthorViewHolder builds only AuthorViewHolder rows.
        bindAuthorViewHolder((AuthorViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAuthorViewHolder(parent, viewType);
    }

    public AuthorListAdapter(AppCompatActivity activity) {
        inflater = LayoutInflater.from(activity);
        authors = new ArrayList<>();
        this.activity = activity;
    }

    public AuthorViewHolder createAuthorViewHolder(ViewGroup parent, int viewType) {
        final View root = inflater.inflate(R.layout.item_author, parent, false);
        return new AuthorViewHolder(
                root,
                author -> openAuthor(author),
                        view -> openBook(view));
    }

    private void openAuthor(Author author) {
        // don't navigate away in case of no network conn
        if (!AppUtils.isNetworkAvailable(true, inflater.getContext())) {
            return;
        }

        // For author 42 this builds "author/42", which is opened with the author's full name.
        String id = "author/" + author.getAuthorId();
        DeepLinks.openDeepLink(id, activity, author.getFullName());
    }

    private void openBook(View view) {
        // The holder must have stored the Book as the view's tag; any other tag makes this cast
        // throw. For book 17 the link is "book/17", opened with the book's title.
        Book book = (Book) view.getTag();
        String id = "book/" + book.getBookId();
        DeepLinks.openDeepLink(id, activity, book.getTitle());
    }

    public void bindAuthorViewHolder(AuthorViewHolder holder, int position) {
        holder.bind(authors.get(position));
    }

    @Override
    public long getItemId(int position) {
        return authors.get(position).getAuthorId();
    }

    @Override
    public int getItemCount() {
        return authors.size();
    }

    /**
     * A null list empties the adapter and reports a count of 0. Otherwise the items are copied
     * into the adapter's own list, so later changes to the caller's list do not show until
     * setAuthors runs again.
     */
    public void setAuthors(List<Author> authors) {
        this.authors.clear();
        notifyDataSetChanged();

        if (authors != null) {
            this.authors.addAll(authors);
            notifyDataSetChanged();
        }

        if (listener != null) {
            listener.onItemCountChanged(this.authors.size());
        }
    }
}

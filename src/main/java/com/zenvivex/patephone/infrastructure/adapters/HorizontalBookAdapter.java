/*
 * Shows books in a horizontal RecyclerView row, one HorizontalBookViewHolder per book. A single
 * click listener supplied by the caller is attached to every row. Unlike the adapters built on
 * BaseRecyclerAdapter, it reports no item counts.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.ui.holders.HorizontalBookViewHolder;

import java.util.ArrayList;
import java.util.List;

public class HorizontalBookAdapter extends RecyclerView.Adapter {

    private final List<Book> books = new ArrayList<>();
    private final View.OnClickListener clickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGenreBookViewHolder((HorizontalBookViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGenreBookViewHolder(parent, viewType);
    }

    public HorizontalBookAdapter(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public HorizontalBookViewHolder createGenreBookViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_horizontal_genre_book, parent, false);
        // The same listener serves every row, so it must tell books apart from the clicked view
        // alone.
        root.setOnClickListener(clickListener);
        return new HorizontalBookViewHolder(root);
    }

    public void bindGenreBookViewHolder(HorizontalBookViewHolder holder, int position) {
        holder.bind(books.get(position));
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    public void setBooks(List<Book> books) {
        this.books.clear();
        notifyDataSetChanged();

        // A null or empty list leaves the adapter empty after the first notify.
        if (books != null && books.size() > 0) {
            this.books.addAll(books);
            notifyDataSetChanged();
        }
    }
}

/*
 * Lists book collections and, while more pages remain, one trailing progress row whose binding
 * asks the listener to load more. setCollections replaces the list, drops collections with no
 * books and records whether every page has arrived. getItemCount, getItemViewType and getItemId
 * all treat a position at or past the collection count as that footer. Tapping a collection row
 * reports it through CollectionListener.onCollectionSelected.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.BookCollection;
import com.zenvivex.patephone.ui.holders.CollectionViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CollectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    private final CollectionListener listener;

    private final List<BookCollection> collections = new ArrayList<>();

    private boolean allLoaded;

    public CollectionAdapter(Context context, CollectionListener listener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        // Starts as fully loaded, so no progress row shows before the first setCollections call.
        allLoaded = true;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a collection row and type 1 is the footer: with 5 collections and allLoaded
        // false, positions 0 to 4 are type 0 and position 5 is type 1.
        if (position < collections.size()) {
            return 0;
        }
        else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View v = inflater.inflate(R.layout.item_progress, parent, false);
            return new RecyclerView.ViewHolder(v) {
            };
        }

        View v = inflater.inflate(R.layout.item_collection, parent, false);
        return new CollectionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 0) {
            final BookCollection collection = collections.get(position);
            CollectionViewHolder vh = (CollectionViewHolder)holder;
            vh.bind(collection);
            vh.itemView.setOnClickListener(v -> onCollectionClick(collection, v));

        } else if (holder.getItemViewType() == 1) {
            // This is the only place onLoadMore is called, so the next page is requested when the
            // progress row is bound, typically as it scrolls into view.
            listener.onLoadMore();
        }
    }

    private void onCollectionClick(final BookCollection collection, View v) {
        listener.onCollectionSelected(collection);
    }

    @Override
    public long getItemId(int position) {
        if (position < collections.size()) {
            return collections.get(position).getCollectionId();
        }
        // The footer has no collection, so it gets -1.
        return -1;
    }

    @Override
    public int getItemCount() {
        int count = collections.size();
        // No footer is added when the list is empty, even if allLoaded is false. The count covers
        // only collections that passed the empty-book filter in setCollections.
        if (count > 0 && !allLoaded) count++;
        return count;
    }

    public void setCollections(List<BookCollection> collections, boolean allLoaded) {
        this.collections.clear();
        if (collections != null) {
            for (BookCollection c : collections) {
                if (c.getBooks().size() > 0) {
                    this.collections.add(c);
                }
            }
        }

        this.allLoaded = allLoaded;
        notifyDataSetChanged();
    }

    public interface CollectionListener {
        void onLoadMore();
        void onCollectionSelected(BookCollection collection);
    }
}

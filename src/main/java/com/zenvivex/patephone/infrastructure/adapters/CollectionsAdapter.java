/*
 * Feeds a horizontal list of book collections from RecentCollectionsLoader. The loader result
 * reaches onLoadFinished, and setCollections copies it into the list, possibly appending a
 * synthetic "more" entry. Each holder built in createCollectionHolder routes its clicks through
 * onCollectionClicked to the listener passed to setListener. Binding and item counting both read
 * the same collections list, so every change to it is followed by a notify call.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.loader.RecentCollectionsLoader;
import com.zenvivex.patephone.infrastructure.model.BookCollection;
import com.zenvivex.patephone.infrastructure.model.CollectionsResponse;
import com.zenvivex.patephone.ui.holders.HorizontalCollectionViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CollectionsAdapter extends RecyclerView.Adapter implements LoaderManager.LoaderCallbacks<CollectionsResponse> {
  /**
   * Backing list for the rows: position n binds collections.get(n), and the last entry may be the
   * synthetic id -1 "more" item.
   */
  private final List<BookCollection> collections = new ArrayList<>();
  private final Context context;
  private CollectionClickListener listener;

  public void setListener(CollectionClickListener listener) {
    this.listener = listener;
  }

  public interface CollectionClickListener {
    void onItemClick(BookCollection collection);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindCollectionHolder((HorizontalCollectionViewHolder) holder, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createCollectionHolder(parent, viewType);
  }

  CollectionsAdapter(Context context) {
    this.context = context;
  }

  public HorizontalCollectionViewHolder createCollectionHolder(ViewGroup viewGroup, int type) {
    final View view = LayoutInflater.from(viewGroup.getContext())
        .inflate(R.layout.item_horizontal_collection, viewGroup, false);
    final HorizontalCollectionViewHolder viewHolder = new HorizontalCollectionViewHolder(view);
    viewHolder.bindClickListener(this::onCollectionClicked);
    return viewHolder;
  }

  /**
   * The synthetic entry with id -1 is reported as null, so listeners get null instead of the
   * placeholder object.
   */
  private void onCollectionClicked(BookCollection collection) {
    if (collection.getCollectionId() == -1) {
      listener.onItemClick(null);
    } else {
      listener.onItemClick(collection);
    }
  }

  public void bindCollectionHolder(HorizontalCollectionViewHolder holder, int position) {
    holder.bind(collections.get(position));
  }

  @Override public int getItemCount() {
    return collections.size();
  }

  /**
   * A null or empty list leaves the current items untouched and only triggers a redraw. When the
   * server total exceeds the delivered count, one extra entry with id -1 is appended, titled with
   * the plural-formatted total. For example, 8 collections received with a total of 25 give 9
   * rows, and the last is labelled with the count 25.
   */
  void setCollections(List<BookCollection> newCollections, int total) {
    if (newCollections != null && newCollections.size() > 0) {
      clearCollections();
      collections.addAll(newCollections);

      if (total > newCollections.size()) {
        final BookCollection moreCollection = BookCollection.create(
            -1,
            context.getResources().getQuantityString(R.plurals.collections, total, total)
        );
        collections.add(moreCollection);
      }
    }
    notifyDataSetChanged();
  }

  private void clearCollections() {
    collections.clear();
    notifyDataSetChanged();
  }

  @Override public Loader<CollectionsResponse> onCreateLoader(int id, Bundle args) {
    return new RecentCollectionsLoader(context);
  }

  @Override
  public void onLoadFinished(Loader<CollectionsResponse> loader, CollectionsResponse data) {
    // Failed or missing responses keep whatever collections are already shown.
    if (data != null && data.isSuccess()) {
      setCollections(data.getCollections(), data.getPaging().getCountAll());
    } else {
      notifyDataSetChanged();
    }
  }

  @Override public void onLoaderReset(Loader<CollectionsResponse> loader) {
    final int oldSize = collections.size();
    if (oldSize > 0) {
      clearCollections();
      notifyItemRangeRemoved(0, oldSize - 1);
    }
    notifyDataSetChanged();
  }
}

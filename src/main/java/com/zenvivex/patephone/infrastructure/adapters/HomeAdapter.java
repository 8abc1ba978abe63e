/*
 * Builds a genre's home feed as one RecyclerView list: an optional banner row, an optional row
 * holding a horizontal collections list, the genre's books, and a progress footer while more book
 * pages remain. Books arrive page by page through the LoaderManager callbacks, and each finished
 * page is appended. Each load result also starts Retrofit requests for banners and collections,
 * whose callbacks refresh the list. getItemCount, getItemViewType and onBindViewHolder share one
 * offset rule, one slot for banners if any exist and one for collections if any exist, so all
 * three must change together.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.loader.GenreChartLoader;
import com.zenvivex.patephone.infrastructure.model.Banner;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.BannersResponse;
import com.zenvivex.patephone.infrastructure.model.BookCollection;
import com.zenvivex.patephone.infrastructure.model.CollectionsResponse;
import com.zenvivex.patephone.shared.BookClickListener;
import com.zenvivex.patephone.ui.holders.BannerViewHolder;
import com.zenvivex.patephone.ui.holders.BookViewHolder;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> implements LoaderManager.LoaderCallbacks<Bundle> {

    private final LayoutInflater inflater;
    private final List<Book> books;
    private final List<Banner> banners;
    private List<BookCollection> collections;
    private final LoaderManager loaderManager;
    /**
     * One inner adapter instance is reused for the collections row, and the collection click
     * listener given to the constructor is attached to it.
     */
    private final CollectionsAdapter collectionsAdapter;
    private final Context context;
    private BookClickListener bookListener;
    private boolean allLoaded = false;
    private int totalCollections;
    /**
     * The genre is passed both to the chart loader and to the banner and collection requests.
     */
    private final int genreId;
    /**
     * The last page appended; the loader hands the same bundle again to a re-created view.
     */
    private Bundle lastResult;

    public HomeAdapter(
            Context context,
            LoaderManager loaderManager,
            int genreId,
            CollectionsAdapter.CollectionClickListener collectionListener)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.genreId = genreId;
        this.books = new ArrayList<>();
        this.banners = new ArrayList<>();
        this.loaderManager = loaderManager;
        this.collectionsAdapter = new CollectionsAdapter(this.context);
        this.collectionsAdapter.setListener(collectionListener);
    }

    public void setBookListener(BookClickListener bookListener) {
        this.bookListener = bookListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // View types 0 to 3 match the values getItemViewType returns, and any other value throws.
        if (viewType == 0) { //Banners
            View v = inflater.inflate(R.layout.layout_banners_pager, parent, false);
            return new BannerViewHolder(v);
        }
        else if (viewType == 1) { //Collections
            View v = inflater.inflate(R.layout.layout_collections, parent, false);
            return new FeedAdapter.CollectionsViewHolder(v);
        }
        else if (viewType == 2) { //Books
            View v = inflater.inflate(R.layout.item_book, parent, false);
            BookViewHolder vh = new BookViewHolder(v);
            vh.setClickListener(new BookClickListener() {
                @Override
                public void onBookClick(Book book) {
                    // bookListener is only set through setBookListener, so it must be set before a
                    // book is tapped.
                    bookListener.onBookClick(book);
                }

                @Override
                public void onBookLongClick(Book book) {
                    // not implemented
                }
            });
            return vh;
        }
        else if (viewType == 3) { //Progress
            View v = inflater.inflate(R.layout.item_progress, parent, false);
            return new RecyclerView.ViewHolder(v) {
            };
        }
        else { //Invalid
            throw new RuntimeException("There is no type that matches the type " + viewType +
                    " + make sure your using types correctly");
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof BookViewHolder) {
            int offset = 0;
            if (banners.size() > 0) offset += 1;
            // Subtracts the same slots getItemViewType skips: with banners and collections
            // present, position 2 binds books.get(0).
            if (collections != null && collections.size() > 0) offset += 1;
            ((BookViewHolder)holder).bind(books.get(position - offset));

        }
        else if (holder instanceof FeedAdapter.CollectionsViewHolder) {
            FeedAdapter.CollectionsViewHolder vh = (FeedAdapter.CollectionsViewHolder)holder;
            vh.editorsChoiceLabel.setText(context.getString(R.string.listening_now_title));
            // The row's inner list is pointed at the shared collectionsAdapter on each bind.
            vh.recentList.setAdapter(collectionsAdapter);

        } else if (holder instanceof BannerViewHolder) {
            ((BannerViewHolder)holder).setBanners(banners);

        } else{ // is progress
            // Binding the footer asks the loader registered under id 3 to fetch the next page,
            // whose result comes back through onLoadFinished.
            loaderManager.getLoader(3).forceLoad();
        }
    }

    @Override
    public int getItemCount() {
        int offset = 0;
        if (banners.size() > 0) offset += 1;
        if (collections != null && collections.size() > 0) offset += 1;
        // Example: with banners and collections present, 10 books and not all loaded, this gives
        // 10 + 2 + 1 = 13 rows.
        int count = books.size() + offset;
        // if a page of books has been loaded but all haven't, ItemCount+1 for a progress item view
        if (!allLoaded && books.size() > 0) count ++;
        return count;
    }

    @Override
    public int getItemViewType(int position) {

        if (banners.size() > 0) {
            if (position == 0) return 0;
            position -= 1;
        }

        if (collections != null && collections.size() > 0) {
            if (position == 0) return 1;
            position -= 1;
        }

        // Once the header slots are skipped, indexes inside the book list are book rows and the
        // one past the end is the footer. With 10 books and both headers, position 12 maps to 10
        // and returns 3.
        return (position < books.size()) ? 2 : 3;
    }

    @NonNull
    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // Every loader this adapter creates is a GenreChartLoader for the genre, whatever id is
        // asked for.
        return new GenreChartLoader(context, genreId);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Bundle> loader, Bundle result) {
        if (result.getInt("error_message", 0) == 0) {
            List<Book> data = (List<Book>) (result.getSerializable("data"));
            // Comparing the bundle reference skips appending a page the loader delivers a second
            // time, which would otherwise duplicate books.
            if (data != null && result != lastResult) {
                books.addAll(data);
            }
            // The cast needs every loader this callback serves to be a GenreChartLoader, and its
            // page state decides whether the footer shows.
            allLoaded = !((GenreChartLoader)loader).hasMorePages();
            lastResult = result;
        }
        // Runs even when the result carries an error, so the view still refreshes and the current
        // book count is still reported.
        notifyDataSetChanged();
        listener.onItemCountChanged(books.size());

        loadBanners();
        loadCollections();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Bundle> loader) {
        // Only books are cleared; banners and collections stay.
        books.clear();
    }

    private void loadBanners() {

        ApiClient.getInstance().getApi().getBanners(genreId).enqueue(new retrofit2.Callback<BannersResponse>() {
            @Override
            public void onResponse(@NonNull retrofit2.Call<BannersResponse> call, @NonNull retrofit2.Response<BannersResponse> response) {
                boolean success = false;
                if (response.isSuccessful() && response.body() != null
                        && response.body().isSuccess() && response.body().getBanners() != null) {

                    // The banner list is replaced, not merged, so the repeat request after each
                    // page does not stack copies.
                    banners.clear();
                    notifyDataSetChanged();

                    banners.addAll(response.body().getBanners());
                    notifyDataSetChanged();

                    success = true;
                }

                if (!success) {
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(@NonNull retrofit2.Call<BannersResponse> call, @NonNull Throwable t) {
                notifyDataSetChanged();
            }
        });
    }

    private void loadCollections() {

        ApiClient.getInstance().getApi().getGenreCollections(genreId, 0, 20).enqueue(new retrofit2.Callback<CollectionsResponse>() {
            @Override
            public void onResponse(@NonNull retrofit2.Call<CollectionsResponse> call, @NonNull retrofit2.Response<CollectionsResponse> response) {
                boolean success = false;
                if (response.isSuccessful() && response.body() != null &&
                        response.body().isSuccess() && response.body().getCollections() != null) {

                    // The collections list is replaced by the response's list and shown in the
                    // inner adapter together with the total count from its paging data.
                    collections = response.body().getCollections();
                    totalCollections = response.body().getPaging().getCountAll();
                    collectionsAdapter.setCollections(collections, totalCollections);

                    success = true;
                }

                // A response that does not pass the check keeps the previous collections and
                // refreshes nothing.
                if (success) {
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(@NonNull retrofit2.Call<CollectionsResponse> call, @NonNull Throwable t) {
                notifyDataSetChanged();
            }
        });
    }

    public void clear() {
        // Empties books and banners without notifying the view. Collections and allLoaded keep
        // their values until the next load.
        books.clear();
        banners.clear();
    }
}

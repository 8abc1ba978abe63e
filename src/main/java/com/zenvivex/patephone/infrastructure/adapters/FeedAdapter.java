/*
 * Builds the home feed as one RecyclerView: a banner pager row, then a row holding the editors'
 * choice label and a nested collections list, then the paged editors' choice books, with a
 * progress row at the end while more pages remain. Books come from EditorsChoiceLoader under
 * loader id 102. Its onLoadFinished appends a page, updates currentPage and endReached through
 * updatePaging, then fetches banners over the network. Collections come from a nested
 * CollectionsAdapter under loader id 101. Binding the progress row asks the FeedCallback for the
 * next page, and reset followed by registerLoaders starts again from the first page.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.loader.EditorsChoiceLoader;
import com.zenvivex.patephone.infrastructure.model.Banner;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.BookCollection;
import com.zenvivex.patephone.infrastructure.model.BannersResponse;
import com.zenvivex.patephone.infrastructure.model.Paging;
import com.zenvivex.patephone.infrastructure.model.TitledBooksResponse;
import com.zenvivex.patephone.infrastructure.util.DeepLinks;
import com.zenvivex.patephone.infrastructure.util.Prefs;
import com.zenvivex.patephone.shared.BookClickListener;
import com.zenvivex.patephone.ui.decoration.SpaceItemDecoration;
import com.zenvivex.patephone.ui.holders.BannerViewHolder;
import com.zenvivex.patephone.ui.holders.BookViewHolder;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements LoaderManager.LoaderCallbacks<TitledBooksResponse> {
  private final AppCompatActivity activity;
  private final LayoutInflater inflater;
  private final List<Book> books;
  private final FeedCallback callback;
  /**
   * Page number of the last page merged into books; -1 means none, so the next loader asks for
   * page 0.
   */
  private int currentPage = -1;
  /**
   * When true, the progress row is dropped from getItemCount, which stops further loadNextPage
   * requests.
   */
  private boolean endReached = false;
  private String editorsChoiceTitle;
  private UnifiedNativeAd nativeAd;

  private final List<Banner> banners;
  private final CollectionsAdapter collectionsAdapter;

  public FeedAdapter(AppCompatActivity activity, LoaderManager loaderManager, FeedCallback callback) {
    this.activity = activity;
    inflater = LayoutInflater.from(activity);
    books = new ArrayList<>();
    this.callback = callback;

    // The title cached by a previous load is shown until a fresh response replaces it.
    editorsChoiceTitle = Prefs.getEditorsChoiceTitle(activity);

    banners = new ArrayList<>();
    this.collectionsAdapter = new CollectionsAdapter(activity);
    // Collection clicks go straight to the feed callback, including the null sent for the "more"
    // entry.
    this.collectionsAdapter.setListener(callback::onCollectionClicked);

    // initLoader reuses a loader already registered under the same id and redelivers its last
    // result instead of starting a new load.
    loaderManager.initLoader(101, null, collectionsAdapter);
    loaderManager.initLoader(102, null, this);
  }

  /**
   * Books start at adapter position 2 because positions 0 and 1 hold the banner and collections
   * rows; rows other than books and ad slots give null.
   */
  private Book getBook(int position) {
    final int viewType = getItemViewType(position);
    if (viewType == 0 || viewType == 4) {
      return books.get(position - 2);
    }
    return null;
  }

  @Override public long getItemId(int position) {
    final int viewType = getItemViewType(position);
    if (viewType == 0 || viewType == 4) {
      return books.get(position - 2).getBookId();
    }
    return -1;
  }

  /**
   * Two fixed rows plus the books, plus one progress row unless endReached. For example, 20 books
   * give 23 rows while loading continues and 22 once the end is reached.
   */
  @Override public int getItemCount() {
    return endReached ? books.size() + 2 : books.size() + 3;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    // View types as assigned by getItemViewType: 0 book, 1 progress, 2 banners, 3 collections, 4
    // ad slot.
    if (type == 1) {
      View view = inflater.inflate(R.layout.item_progress, parent, false);
      return new RecyclerView.ViewHolder(view) {};
    } else if (type == 3) {
      View view = inflater.inflate(R.layout.layout_collections, parent, false);
      return new CollectionsViewHolder(view);
    } else if (type == 2) {
      View view = inflater.inflate(R.layout.layout_banners_pager, parent, false);
      return new BannerViewHolder(view);
    } else if (type == 4) {
      // Until a native ad has been set, an ad slot (a book with id -1) is an empty row.
      if (nativeAd == null) {
        return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
      }
      // The ad view is filled with headline, body and icon here, at creation time, because
      // onBindViewHolder has no case for type 4.
      UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater.inflate(R.layout.item_native_ads, parent, false);

      TextView headlineView = adView.findViewById(R.id.ad_headline);
      headlineView.setText(nativeAd.getHeadline());
      adView.setHeadlineView(headlineView);

      TextView bodyView = adView.findViewById(R.id.ad_body);
      bodyView.setText(nativeAd.getBody());
      adView.setBodyView(bodyView);

      ImageView iconView = adView.findViewById(R.id.ad_app_icon);
      adView.setIconView(iconView);
      NativeAd.Image icon = nativeAd.getIcon();
      if (icon != null) {
        Picasso.get().load(icon.getUri()).into(iconView);
      }

      adView.setNativeAd(nativeAd);
      return new RecyclerView.ViewHolder(adView) {};
    } else {
      View view = inflater.inflate(R.layout.item_book, parent, false);
      return new BookViewHolder(view);
    }
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    switch (holder.getItemViewType()) {
      case 0:
        final BookViewHolder bookHolder = ((BookViewHolder) holder);
        bookHolder.bind(getBook(position));
        bookHolder.setClickListener(new BookClickListener() {
          @Override public void onBookClick(Book book) {
            DeepLinks.openDeepLink(
                "book/" + book.getBookId(),
                activity,
                book.getTitle()
            );
          }
          @Override
          public void onBookLongClick(Book book) {}
        });
        break;
      case 1:
        // Showing the progress row is what drives paging: each time it is bound, the callback is
        // asked to load the next page.
        callback.loadNextPage();
        break;
      case 2:
        ((BannerViewHolder) holder).setBanners(banners);
        break;
      case 3:
        final CollectionsViewHolder collectionsHolder = (CollectionsViewHolder) holder;
        collectionsHolder.editorsChoiceLabel.setText(getEditorsChoiceTitle());
        // The same CollectionsAdapter instance is attached on every bind, so its data survives
        // recycling of this holder.
        collectionsHolder.recentList.setAdapter(collectionsAdapter);
        break;
    }
  }

  @Override public Loader<TitledBooksResponse> onCreateLoader(int id, Bundle args) {
    // Requests the page after the last merged one; restartLoader calls this again, so after
    // reset() it asks for page 0.
    return new EditorsChoiceLoader(activity, currentPage + 1);
  }

  @Override
  public void onLoadFinished(Loader<TitledBooksResponse> loader, TitledBooksResponse data) {
    if (data != null) {
      if (data.isSuccess()) {
        editorsChoiceTitle = data.getTitle();
        Prefs.setEditorsChoiceTitle(editorsChoiceTitle, activity);

        final List<Book> newBooks = data.getBooks();
        if (newBooks != null && newBooks.size() > 0) {
          // A page equal to the one already merged is skipped, so a repeated delivery of the same
          // result does not duplicate books.
          if (data.getPaging().getPage() != currentPage) {
            books.addAll(newBooks);
          }
        }
        updatePaging(data.getPaging());

        notifyDataSetChanged();
      } else {
        callback.onLoadError(data.getMessage());
        // An error ends paging, so the progress row disappears and stops requesting pages.
        endReached = true;
        notifyDataSetChanged();
      }
    } else {
      callback.onLoadError(null);
      endReached = true;
      notifyDataSetChanged();
    }

    // Banners are fetched again after every load result, whether it succeeded or not.
    loadBanners();
  }

  @Override public void onLoaderReset(Loader<TitledBooksResponse> loader) {
  }

  private void loadBanners() {
    ApiClient.getInstance().getApi().getBanners().enqueue(new Callback<BannersResponse>() {
      @Override
      public void onResponse(Call<BannersResponse> itemsCall, Response<BannersResponse> response) {
        // The banner list is replaced only when the response carries one, while onBannersLoaded
        // runs on every outcome, network failure included.
        if (response.isSuccessful()) {
          BannersResponse data = response.body();
          if (data != null && data.isSuccess() && data.getBanners() != null) {
            banners.clear();
            notifyDataSetChanged();

            banners.addAll(data.getBanners());
            notifyDataSetChanged();
          }
        }

        callback.onBannersLoaded();
      }

      @Override public void onFailure(Call<BannersResponse> call, Throwable t) {
        notifyDataSetChanged();
        callback.onBannersLoaded();
      }
    });
  }

  /**
   * The end is reached once the merged book count covers the server total. With a total of 45 and
   * 20 books per page, sizes 20 and 40 keep loading and 45 ends it.
   */
  private void updatePaging(Paging info) {
    final int total = info.getCountAll();
    if (books.size() < total) {
      endReached = false;
      currentPage = info.getPage();
    } else {
      endReached = true;
      currentPage = info.getPage();
    }
  }

  @Override
  public int getItemViewType(int position) {
    if (position == 0) {
      return 2;
    } else if (position == 1) {
      return 3;
    } else {
      final int bookPosition = position - 2;
      if (bookPosition < books.size()) {
        // A book whose id is -1 marks an ad slot rather than a real book.
        if (books.get(bookPosition).getBookId() == -1) {
          return 4;
        }
        return 0;
      }
      return 1;
    }
  }

  public void reset() {
    currentPage = -1;
    books.clear();
    // With endReached set, only the banner and collections rows remain, so no progress row fires
    // loadNextPage before the loaders restart.
    endReached = true;
    if (nativeAd != null) {
      // The ad is released here; until a new one is set, ad rows are created empty.
      nativeAd.destroy();
      nativeAd = null;
    }
    notifyDataSetChanged();
  }

  public interface FeedCallback {
    void loadNextPage();

    void onLoadError(String message);

    void onBannersLoaded();

    void onCollectionClicked(BookCollection collection);
  }

  /**
   * Holder for the collections row; the nested list scrolls horizontally with spacing between
   * items.
   */
  static final class CollectionsViewHolder extends RecyclerView.ViewHolder {
    final CustomFontTextView editorsChoiceLabel;
    final RecyclerView recentList;

    CollectionsViewHolder(View view) {
      super(view);
      editorsChoiceLabel = (CustomFontTextView) view.findViewById(R.id.editors_choice_label);
      recentList = (RecyclerView) view.findViewById(R.id.recent_collections);
      recentList.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
      recentList.addItemDecoration(new SpaceItemDecoration(view.getContext()));
    }
  }

  /**
   * @return title shown in the editor's choice label
   */
  public String getEditorsChoiceTitle() {
    return editorsChoiceTitle;
  }

  /**
   * restartLoader discards previous results for ids 101 and 102 and starts both loads again.
   */
  public void registerLoaders(LoaderManager loaderManager) {
    loaderManager.restartLoader(101, null, collectionsAdapter);
    loaderManager.restartLoader(102, null, this);
  }
}

/*
 * Shows one audiobook: a header with its cover, title, authors, publisher, readers, duration and
 * description, and below it a list of similar books. The book arrives as a fragment argument, and
 * the header is bound from it when it is already complete. loadBook then fetches fresh data from
 * the API, replaces the shared book field and binds the header again. A view model keyed by the
 * book id pages the similar books into the adapter through onChanged. The action bar menu adds a
 * download indicator, share and favorite actions, and two local broadcast receivers keep the
 * indicator and data current between onResume and onPause.
 */
package com.zenvivex.patephone.ui.book;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.HeaderBookListAdapter;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.billing.AdsManager;
import com.zenvivex.patephone.infrastructure.cache.BookStorage;
import com.zenvivex.patephone.infrastructure.cache.FavoritesCache;
import com.zenvivex.patephone.infrastructure.cache.HistoryManager;
import com.zenvivex.patephone.infrastructure.cache.ListenedBookCache;
import com.zenvivex.patephone.infrastructure.downloads.DownloadManager;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.BookResponse;
import com.zenvivex.patephone.infrastructure.model.Image;
import com.zenvivex.patephone.infrastructure.model.UserSession;
import com.zenvivex.patephone.infrastructure.storage.ProgressStore;
import com.zenvivex.patephone.infrastructure.util.AppUtils;
import com.zenvivex.patephone.infrastructure.util.Analytics;
import com.zenvivex.patephone.infrastructure.util.BillingManager;
import com.zenvivex.patephone.infrastructure.util.DeepLinks;
import com.zenvivex.patephone.infrastructure.util.ImageSelector;
import com.zenvivex.patephone.infrastructure.util.Prefs;
import com.zenvivex.patephone.infrastructure.util.TextHelper;
import com.zenvivex.patephone.infrastructure.util.TypefaceSpan;
import com.zenvivex.patephone.infrastructure.viewmodel.SimilarBooksViewModel;
import com.zenvivex.patephone.shared.ActionBarTitleProvider;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.decoration.DividerDecoration;
import com.zenvivex.patephone.ui.widgets.LoadingIndicator;
import com.squareup.picasso.Picasso;

import java.util.List;

import junit.framework.Assert;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own observer of the similar-books list and supplies the styled action bar title.
 */
public class BookFragment extends Fragment implements Observer<List<Book>>,
        ActionBarTitleProvider {
    /**
     * Built in onCreateView around descriptionView; onChanged, updateSimilarLabel and the grid
     * span lookup all read it.
     */
    private HeaderBookListAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Set in onCreateOptionsMenu; updateFavoriteIcon dereferences it, so the icon can only be
     * updated once the menu exists.
     */
    private MenuItem favoriteItem;
    /**
     * Header view inflated in onCreateView and handed to the adapter; bindBookDetails fills it and
     * makes it visible.
     */
    private View descriptionView;
    private ImageView coverImage;
    /**
     * Null until onCreateOptionsMenu runs, which is why the receiver and updateDownloadIndicator
     * check it first.
     */
    private LoadingIndicator downloadIndicator;
    private SimilarBooksViewModel viewModel;

    private int index = 0;
    /**
     * Starts as the argument book and is replaced by each successful API response, so every
     * handler reads the latest copy.
     */
    private Book book;

    /**
     * Compares the incoming action with the per-book action strings from DownloadManager, so only
     * broadcasts for this book's id move the indicator.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int bookId = book.getBookId();
            if (DownloadManager.progressAction(bookId).equals(action)) {
                if (downloadIndicator != null) {
                    // A missing progress extra reads as 0.
                    int progress = intent.getIntExtra("dlmgr.progress", 0);
                    downloadIndicator.setProgress(progress);
                }
            } else if (DownloadManager.finishedAction(bookId).equals(action)) {
                // On finish the state is read again from the book rather than just setting
                // progress.
                updateDownloadIndicator();
            }
        }
    };
    /**
     * Any refresh broadcast refetches the book from the API. This receiver is registered in
     * onResume and unregistered in onPause.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadBook();
        }
    };

    /**
     * The book travels as a Serializable argument so it survives fragment recreation. A null book
     * still creates the fragment, but onCreate then fails its assertion.
     */
    public static BookFragment newInstance(Book book) {
        Bundle args = new Bundle();
        if (book != null) {
            args.putSerializable("arg-book", book);
        }
        BookFragment fragment = new BookFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and the download indicator and
        // favorite item stay null.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        Assert.assertNotNull("Arguments should be set", args);

        book = (Book) args.getSerializable("arg-book");
        Assert.assertNotNull("arg-book should be set", book);

        // The factory is keyed by the book id, so the view model pages similar books for this book
        // and is scoped to this fragment.
        SimilarBooksViewModel.SimilarBooksViewModelFactory factory =
                new SimilarBooksViewModel.SimilarBooksViewModelFactory(book.getBookId());
        viewModel = ViewModelProviders.of(this, factory)
                .get(SimilarBooksViewModel.class);
        // Resets the list and requests the first page before any view exists; the result reaches
        // the adapter once onCreateView starts observing.
        setLoading(true);
    }

    @Override
    public void onPause() {
        // Unregisters exactly the two receivers that onResume registers, so neither one fires
        // while the fragment is paused.
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(downloadReceiver);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(refreshReceiver);
        }
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assumes the host is an AppCompatActivity; getTitle returns null for an empty title,
        // which clears the action bar title.
        androidx.appcompat.app.ActionBar supportActionBar =
                ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(getTitle());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // book is dereferenced here before the null check on the next lines, so the fragment
        // relies on onCreate having ensured a non-null book.
        int bookId = book.getBookId();
        // Progress broadcasts were not received while paused, so the indicator state is read again
        // from the book here.
        updateDownloadIndicator();
        if (book != null && book.getTitle() != null && book.getPlainDescription() != null) {
            bindBookDetails();
        }
        // Shows the similar-books label only when the adapter has items; in this class it is
        // refreshed only here.
        updateSimilarLabel();

        // One filter holds both the progress and finished actions for this book id, matching the
        // checks in downloadReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.progressAction(bookId));
        filter.addAction(DownloadManager.finishedAction(bookId));
        androidx.fragment.app.FragmentActivity activity = getActivity();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).registerReceiver(downloadReceiver, filter);
        // A change of the subscription state changes what the server says of this book.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).registerReceiver(refreshReceiver,
                new IntentFilter("subs_state_changed"));

        // Without an active subscription, ads are requested only when no interstitial is loaded
        // yet, so returning to the screen does not request them again.
        if (!UserSession.getInstance(activity).isSubscriptionActive()) {
            if (!AdsManager.getInstance().isInterstitialLoaded()) {
                AdsManager.getInstance().loadAds(false, true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Bind view
        View rootView = inflater.inflate(R.layout.fragment_recycler, container, false);

        // Book description header
        descriptionView = LayoutInflater.from(getActivity()).inflate(R.layout.view_book_description,
                container, false);
        // Kept hidden until bindBookDetails has filled in the fields.
        descriptionView.setVisibility(View.GONE);
        coverImage = descriptionView.findViewById(R.id.book_image);
        descriptionView.findViewById(R.id.play).setOnClickListener(this::onPlayClicked);

        adapter = new HeaderBookListAdapter((androidx.appcompat.app.AppCompatActivity) getActivity(),
                descriptionView,
                new HeaderBookListAdapter.BookListCallback() {
                    @Override
                    public void onBookClick(Book book) {
                        // Opens another book through a deep link path built from its id, for
                        // example id 42 gives "book/42".
                        DeepLinks.openDeepLink("book/" + book.getBookId(), (androidx.appcompat.app.AppCompatActivity) getActivity(),
                                book.getTitle());
                    }

                    @Override
                    public void onLoadMore() {
                        // Passing false skips the refresh, so the next page is appended to the
                        // books already shown.
                        setLoading(false);
                    }
                });
        // Same guard as in onResume: the header is bound from the argument book when it is already
        // complete, then again after loadBook returns fresh data.
        if (book != null && book.getTitle() != null && book.getPlainDescription() != null) {
            bindBookDetails();
        }

        // Create recycle view
        recyclerView = rootView.findViewById(R.id.recycle_view);
        // The layout manager depends on the current configuration: a grid on tablets, a vertical
        // list otherwise.
        recyclerView.setLayoutManager(createLayoutManager(getResources().getConfiguration()));
        // Dividers are added only on non-tablet screens, where the list is linear.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            // From Lollipop the getDrawable overload with a theme argument is used; older versions
            // use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                recyclerView.addItemDecoration(new DividerDecoration(
                        getResources().getDrawable(android.R.drawable.divider_horizontal_bright, null)));
            } else {
                recyclerView.addItemDecoration(new DividerDecoration(
                        getResources().getDrawable(android.R.drawable.divider_horizontal_bright)));
            }
        }
        recyclerView.setAdapter(adapter);
        // Observes with the view as lifecycle owner, so each new adapter is handed the list again.
        viewModel.getItems().observe(getViewLifecycleOwner(), this);

        // Load book info
        loadBook();

        return rootView;
    }

    /**
     * Click handler for the header's play button.
     */
    private void onPlayClicked(View view) {
        MainActivity activity = (MainActivity) getActivity();
        // The click can arrive while the fragment is detached; then nothing happens.
        if (activity == null) {
            return;
        }

        // Playback needs either a local download or a network connection; otherwise the click is
        // dropped.
        if (!book.isDownloaded(activity) && !AppUtils.isNetworkAvailable(true, activity)) {
            return;
        }

        // Only users with no subscription, no purchase and no free access reach the counter reset.
        if (!UserSession.getInstance(activity).isSubscriptionActive() && !book.isPurchased()
                && !book.isFreeAvailable()) {
            // Reset test counter for every new book
            Book current = BookStorage.getInstance().loadCurrent(activity);
            if (current == null || !current.equals(book)) {
                Prefs.setTestCounter(0L, activity);
                // Also sets the shared static threshold in AdsManager back to 20.
                AdsManager.adThreshold = 20;
            }
        }

        // The book is recorded as listened before the player opens.
        ListenedBookCache.getInstance().addBook(book, activity, null);

        activity.showPlayer(book, true);
    }

    /**
     * reset true clears the view model and reloads from the first page; false only requests the
     * next page.
     */
    private void setLoading(boolean reset) {
        if (reset) {
            viewModel.refresh();
        }
        viewModel.loadNextPage();
    }

    @Override
    public void onChanged(List<Book> books) {
        // More pages are due until the end is reached, so the adapter stops asking after the last.
        adapter.setBooks(books, !viewModel.isEndReached());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets rebuild the layout manager, because the column count follows the
        // configuration; notifyDataSetChanged makes the items rebind with the new spans.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            recyclerView.setLayoutManager(createLayoutManager(newConfig));
            adapter.notifyDataSetChanged();
        }
    }

    private RecyclerView.LayoutManager createLayoutManager(Configuration newConfig) {
        LinearLayoutManager layoutManager;

        // GridLayoutManager extends LinearLayoutManager, so one variable holds either kind.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            final int column_count = AppUtils.getColumnCount(newConfig);
            layoutManager = new GridLayoutManager(getContext(), column_count, GridLayoutManager.VERTICAL, false);
            GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // View types 0 and 2 fill a whole row and type 1 takes one cell; with 3
                    // columns, three type-1 items share a row under a full-width header.
                    int viewType = adapter.getItemViewType(position);
                    switch (viewType) {
                        case 0:
                            return column_count;
                        case 1:
                            return 1;
                        case 2:
                            return column_count;
                        default:
                            return -1;
                    }
                }
            };
            ((GridLayoutManager) layoutManager).setSpanSizeLookup(spanSizeLookup);
        } else {
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        }

        return layoutManager;
    }

    private void loadBook() {
        // Without a book there is no id to request.
        if (book == null) {
            return;
        }
        // The API takes the id as a string.
        ApiClient.getInstance().getApi().getBook(Integer.toString(book.getBookId()))
                .enqueue(new Callback<BookResponse>() {
            @Override
            public void onResponse(Call<BookResponse> call, Response<BookResponse> response) {
                boolean found = false;
                // A book counts as found only on an HTTP success with a body that contains a book;
                // an error status or an empty body both lead to the failure path below.
                if (response.isSuccessful()) {
                    BookResponse bookResponse = response.body();
                    if (bookResponse != null && bookResponse.getBook() != null) {
                        found = true;
                        // The new book replaces the field even when the fragment is detached, but
                        // the header, history and indicator are updated only while attached.
                        book = bookResponse.getBook();
                        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
                        if (activity != null) {
                            bindBookDetails();
                            // Every successful load adds the book to the history again.
                            HistoryManager.getInstance().addBook(book, activity, null);
                            updateDownloadIndicator();
                        }
                    }
                }
                if (!found) {
                    androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    // A downloaded book stays open without server data, so no message is shown and
                    // the screen is not closed.
                    if (book.isDownloaded(activity)) {
                        return;
                    }
                    Toast.makeText(activity, getString(R.string.failed_to_load_book_data), Toast.LENGTH_SHORT).show();

                    // popBackStack throws IllegalStateException once the activity has saved its
                    // state; that case is ignored, so the toast still shows and the screen stays
                    // open.
                    try {
                        activity.getSupportFragmentManager().popBackStack();
                    } catch (IllegalStateException ignored) {
                    }
                }
            }

            @Override
            public void onFailure(Call<BookResponse> call, Throwable t) {
                // A network failure is handled the same way as a missing book above.
                androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (book.isDownloaded(activity)) {
                    return;
                }
                Toast.makeText(activity, getString(R.string.failed_to_load_book_data), Toast.LENGTH_SHORT).show();

                try {
                    activity.getSupportFragmentManager().popBackStack();
                } catch (IllegalStateException ignored) {
                }
            }
        });
    }

    private void updateSimilarLabel() {
        // The header may not exist yet, so the label is updated only after onCreateView.
        if (descriptionView != null) {
            int booksCount = adapter.getItemCount();
            descriptionView.findViewById(R.id.similar_title_label).setVisibility(
                    booksCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated before the guards, so its items appear even when setup stops early.
        inflater.inflate(R.menu.book, menu);

        // A book or activity is not set
        if (book == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }

        // Download indicator
        downloadIndicator = (LoadingIndicator) menu.findItem(R.id.action_download_indicator)
                .getActionView();
        // From Marshmallow getColor takes a theme argument; older versions use the deprecated
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            downloadIndicator.setTintColor(getResources().getColor(R.color.download_button_actionbar_color, null));
            downloadIndicator.setDarkColor(getResources().getColor(R.color.theme_primary, null));
        } else {
            downloadIndicator.setTintColor(getResources().getColor(R.color.download_button_actionbar_color));
            downloadIndicator.setDarkColor(getResources().getColor(R.color.theme_primary));
        }
        downloadIndicator.setOnClickListener(this::onDownloadClicked);

        // Update share icon color
        MenuItem shareItem = menu.findItem(R.id.action_share);
        Drawable shareIcon = shareItem.getIcon();
        // mutate keeps the color filter from affecting other users of the same shared drawable.
        shareIcon.mutate().setColorFilter(getResources().getColor(R.color.actionbar_text), PorterDuff.Mode.SRC_IN);
        shareItem.setIcon(shareIcon);

        // Must be assigned before updateFavoriteIcon, which dereferences it.
        favoriteItem = menu.findItem(R.id.action_favorite);
        updateFavoriteIcon();

        updateDownloadIndicator();

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void onDownloadClicked(View v) {
        // Without a subscription or a purchase, the click is tracked with scenario "nothing" and
        // leads to the subscription purchase flow instead of a download.
        if (!UserSession.getInstance(v.getContext()).isSubscriptionActive() && !book.isPurchased()) {
            Analytics.trackDownloadAction("nothing", "Book screen");
            AppUtils.buySubscription((androidx.appcompat.app.AppCompatActivity) getActivity(), "Book screen");
        } else {
            // State 2 only refreshes the indicator; states 0 and 3 start the download service and
            // switch the indicator to state 1; state 1 sends the same download intent and switches
            // it to state 3; any other state does nothing.
            int downloadState = book.getDownloadState(v.getContext());
            switch (downloadState) {
                case 2:
                    updateDownloadIndicator();
                    return;

                case 3:
                case 0:
                    androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
                    if (!UserSession.getInstance(activity).isSubscriptionActive() &&
                            !book.isPurchased()) {
                        return;
                    }

                    // Analytics records the scenario only when starting from state 0, as
                    // "purchased" or "subscription".
                    if (downloadState == 0) {
                        String scenario = book.isPurchased() ? "purchased" :
                                "subscription";
                        Analytics.trackDownloadAction(scenario, "Book screen");
                    }
                    // The whole book travels in the intent, so the service gets it under the
                    // "dlmgr.book" key.
                    Intent intent = new Intent(activity, DownloadManager.class);
                    intent.setAction("dlmgr.download");
                    intent.putExtra("dlmgr.book", book);
                    activity.startService(intent);

                    ListenedBookCache.getInstance().addBook(book, activity, null);

                    // The stored progress is shown at once; later values arrive through
                    // downloadReceiver.
                    int progress = ProgressStore.getInstance().getDownloadProgress(book.getBookId());
                    downloadIndicator.setState(1);
                    downloadIndicator.setProgress(progress);
                    break;

                case 1:
                    // Same download action and book extra as above, sent again from state 1.
                    intent = new Intent(getActivity(), DownloadManager.class);
                    intent.setAction("dlmgr.download");
                    intent.putExtra("dlmgr.book", book);
                    getActivity().startService(intent);

                    downloadIndicator.setState(3);
                    break;
            }
        }
    }

    /**
     * Called both from onCreateOptionsMenu and as the callback after the favorites cache changes,
     * so the icon follows the stored state.
     */
    private void updateFavoriteIcon() {
        if (book == null) {
            return;
        }
        int resId;
        String title;

        if (FavoritesCache.getInstance().isFavorite(book)) {
            resId = R.drawable.ic_heart;
            title = getString(R.string.remove_from_favorites);
        } else {
            resId = R.drawable.ic_heart_o;
            title = getString(R.string.add_to_favorites);
        }

        favoriteItem.setIcon(resId);
        favoriteItem.setTitle(title);

        // The icon is tinted after every swap because setIcon loads a fresh, untinted drawable.
        Drawable favoriteIcon = favoriteItem.getIcon();
        favoriteIcon.mutate().setColorFilter(getResources().getColor(R.color.actionbar_text),
                PorterDuff.Mode.SRC_IN);
        favoriteItem.setIcon(favoriteIcon);
    }

    private void updateDownloadIndicator() {
        // Returns quietly before the menu exists or without a book; onCreateOptionsMenu calls it
        // again later.
        if (book == null || downloadIndicator == null) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        int downloadState = book.getDownloadState(context);
        downloadIndicator.setState(downloadState);
        // Only state 1 also shows the saved download progress.
        if (downloadState == 1) {
            int progress = ProgressStore.getInstance().getDownloadProgress(book.getBookId());
            downloadIndicator.setProgress(progress);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_favorite) {
            // Toggles the favorite; the icon is updated in the cache callback rather than right
            // away.
            if (FavoritesCache.getInstance().isFavorite(book)) {
                FavoritesCache.getInstance().removeBook(book, getActivity(),
                        this::updateFavoriteIcon);
            } else {
                FavoritesCache.getInstance().addBook(book, getActivity(),
                        this::updateFavoriteIcon);
            }
            return true;
        } else if (itemId == R.id.action_share) {
            String subject;
            // With authors the subject reads as names then the title in guillemets, for example
            // authors "A. B." and title "Tales" give "A. B. «Tales»"; without authors it is the
            // title alone.
            String authorNames = book.getAuthorNames(getActivity());
            if (authorNames != null) {
                subject = authorNames + " «" + book.getTitle() + "»";
            } else {
                subject = book.getTitle();
            }

            Intent sharingIntent = new Intent();
            sharingIntent.setType("text/plain");
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The shared text is a format string filled with the book id.
            sharingIntent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.share_link_format, book.getBookId()));
            startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.share_to)));

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void bindBookDetails() {
        // Runs from onResume, onCreateView and the API response, and needs descriptionView from
        // onCreateView.
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }

        // description
        TextView titleView = this.descriptionView.findViewById(R.id.book_title);
        TextView authorView = this.descriptionView.findViewById(R.id.author);
        TextView publisherView = this.descriptionView.findViewById(R.id.publisher);
        TextView durationView = this.descriptionView.findViewById(R.id.duration);
        TextView readersView = this.descriptionView.findViewById(R.id.readers);
        TextView plainDescriptionView = this.descriptionView.findViewById(R.id.description);
        TextView freeUntilLabel = this.descriptionView.findViewById(R.id.free_until_label);
        // Purchase layout and free-until label are hidden every time the header is bound.
        this.descriptionView.findViewById(R.id.purchase_layout).setVisibility(View.GONE);
        freeUntilLabel.setVisibility(View.GONE);

        // Cover
        List<Image> images = book.getImages();
        // The cover is loaded only when the book has images and the selector returns one;
        // otherwise the image view keeps its current content.
        if (images != null && images.size() > 0) {
            Image image = ImageSelector.findImageForWidth(images, -1);
            if (image != null) {
                Picasso.get()
                        .load(image.getUrl())
                        .placeholder(R.drawable.no_cover)
                        .fit().centerCrop()
                        .into(coverImage);
            }
        }

        // Publisher
        String publishers = book.getPublisherLinks(true, getActivity());
        // Publisher links come as HTML; each URL span is swapped through TextHelper and the view
        // gets TextHelper's movement method so the links respond to taps.
        if (publishers != null && publishers.length() > 0) {
            Spanned spanned;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(publishers, Html.FROM_HTML_MODE_LEGACY);
            } else {
                spanned = Html.fromHtml(publishers);
            }
            SpannableStringBuilder strBuilder = new SpannableStringBuilder(spanned);
            URLSpan[] urls = strBuilder.getSpans(0, spanned.length(), URLSpan.class);
            for (URLSpan span : urls) {
                TextHelper.replaceUrlSpan(strBuilder, span, getActivity());
            }
            publisherView.setText(strBuilder);
            publisherView.setMovementMethod(TextHelper.LinkMovement.getInstance());
            publisherView.setVisibility(View.VISIBLE);
        } else if (book.getPublishDate() != null && book.getPublishDate().length() > 0) {
            publisherView.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                publisherView.setText(Html.fromHtml(
                        getString(R.string.publisher_label, book.getPublishDate()),
                        Html.FROM_HTML_MODE_LEGACY));
            } else {
                publisherView.setText(Html.fromHtml(
                        getString(R.string.publisher_label, book.getPublishDate())));
            }
        } else {
            publisherView.setVisibility(View.GONE);
        }

        // Duration and file size
        String durationAndSize = getString(R.string.duration_label,
                formatDuration(book.getDuration()), book.getM4bFileSizeMb());

        // Book title
        titleView.setText(book.getTitle());

        // Authors
        String authorLinks = book.getAuthorLinks(true, getActivity());
        // Author links get the same span handling plus one color span over the whole text. When
        // there are none, authorView keeps its earlier text and visibility.
        if (authorLinks != null && authorLinks.length() > 0) {
            Spanned spanned;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(authorLinks, Html.FROM_HTML_MODE_LEGACY);
            } else {
                spanned = Html.fromHtml(authorLinks);
            }
            SpannableStringBuilder strBuilder = new SpannableStringBuilder(spanned);
            URLSpan[] urls = strBuilder.getSpans(0, spanned.length(), URLSpan.class);
            for (URLSpan span : urls) {
                TextHelper.replaceUrlSpan(strBuilder, span, getActivity());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                strBuilder.setSpan(new ForegroundColorSpan(
                                getResources().getColor(R.color.product_title_author_color, null)), 0, strBuilder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                strBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.product_title_author_color)),
                        0, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            authorView.setText(strBuilder);
            // Authors use the platform LinkMovementMethod, while publishers and readers use
            // TextHelper's.
            authorView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        durationView.setText(durationAndSize);

        // Readers
        String readers = book.getReaderLinks(true, getActivity());
        // The reader links are placed in the readers format string before the HTML is parsed, so
        // the label and the links form one spanned text.
        if (readers != null && readers.length() > 0) {
            Spanned spanned;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(getString(R.string.readers_format, readers),
                        Html.FROM_HTML_MODE_LEGACY);
            } else {
                spanned = Html.fromHtml(getString(R.string.readers_format, readers));
            }
            SpannableStringBuilder strBuilder = new SpannableStringBuilder(spanned);
            URLSpan[] urls = strBuilder.getSpans(0, spanned.length(), URLSpan.class);
            for (URLSpan span : urls) {
                TextHelper.replaceUrlSpan(strBuilder, span, getActivity());
            }
            readersView.setText(strBuilder);
            readersView.setMovementMethod(TextHelper.LinkMovement.getInstance());
            readersView.setVisibility(View.VISIBLE);
        } else {
            readersView.setVisibility(View.GONE);
        }

        // Annotation
        plainDescriptionView.setText(book.getPlainDescription() != null ? book.getPlainDescription().trim() : null);
        // Revealing the header here also covers the first bind, when onCreateView had hidden it.
        this.descriptionView.setVisibility(View.VISIBLE);

        if (isAdded()) {
            // set the title again in case this is the current fragment and the title has changed
            androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getTitle());
            }
        }
    }

    /**
     * Seconds are split into whole hours and minutes, dropping the remaining seconds; for example
     * 3725 gives 1 hour and 2 minutes, joined by a space. Zero parts are omitted, so anything
     * under 60 seconds, including zero or negative values, returns the "unknown" string.
     */
    private String formatDuration(long seconds) {
        int hours = (int) (seconds / 3600);
        int minutes = (int) ((seconds % 3600) / 60);

        StringBuilder builder = new StringBuilder();
        if (hours > 0) {
            builder.append(getResources().getQuantityString(R.plurals.hours, hours, hours));
        }
        if (minutes > 0) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(getResources().getQuantityString(R.plurals.minutes, minutes, minutes));
        }

        return builder.length() > 0 ?
                builder.toString() : getString(R.string.unknown);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (requestCode == 1003) {
            BillingManager.getInstance().handlePurchaseResult(resultCode, data,
                    (androidx.appcompat.app.AppCompatActivity) getActivity(), "Book screen");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public SpannableString getTitle() {
        // A null or empty title gives null; otherwise the whole title gets a TypefaceSpan with the
        // named font file.
        String title = book.getTitle();
        if (!TextUtils.isEmpty(title)) {
            SpannableString spannable = new SpannableString(title);
            spannable.setSpan(new TypefaceSpan(getContext(), "PTSans-Regular.ttf"), 0,
                    spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannable;
        }
        return null;
    }
}

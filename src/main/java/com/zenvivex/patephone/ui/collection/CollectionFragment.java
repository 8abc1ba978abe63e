/*
 * Shows one book collection: a header with its name and description, followed by a paged list of
 * its books that becomes a grid on tablets. onCreate reads the collection from the arguments and
 * binds a CollectionBooksViewModel whose LiveData pushes each book list to the adapter through
 * onChanged. It then starts loadCollection. Only when that request returns a collection does the
 * code set the header and toolbar title and reset the view model for the first page. Otherwise it
 * shows a toast and pops the back stack. Later pages are requested when the adapter calls
 * onLoadMore.
 */
package com.zenvivex.patephone.ui.collection;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.CollectionDetailsAdapter;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.BookCollection;
import com.zenvivex.patephone.infrastructure.model.CollectionResponse;
import com.zenvivex.patephone.infrastructure.util.AppUtils;
import com.zenvivex.patephone.infrastructure.util.DeepLinks;
import com.zenvivex.patephone.infrastructure.util.TypefaceSpan;
import com.zenvivex.patephone.infrastructure.viewmodel.CollectionBooksViewModel;
import com.zenvivex.patephone.shared.ActionBarTitleProvider;
import com.zenvivex.patephone.ui.SearchMenuFragment;
import com.zenvivex.patephone.ui.decoration.DividerDecoration;

import java.util.List;

import junit.framework.Assert;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows collection details and the list of books in this collection
 */
public class CollectionFragment extends SearchMenuFragment
        implements Observer<List<Book>>, ActionBarTitleProvider {

    /**
     * The list is built in onCreateView; the adapter is created earlier, in onCreate,
     * and attached to it there.
     */
    private RecyclerView recyclerView;
    /**
     * Created in onCreate, so it exists before onCreateView attaches it and before the LiveData
     * observer can deliver books.
     */
    private CollectionDetailsAdapter adapter = null;
    private CollectionBooksViewModel viewModel;

    /**
     * Starts as the collection from the arguments. A successful loadCollection replaces it with
     * the server's copy, which getTitle then reads.
     */
    private BookCollection collection;

    /**
     * Use this factory method to create a new instance of this fragment
     *
     * @param collection - the collection to show
     */
    public static CollectionFragment newInstance(BookCollection collection) {
        Bundle args = new Bundle();
        // The key "arg-collection" must match the one read back in onCreate.
        args.putSerializable("arg-collection", collection);
        CollectionFragment fragment = new CollectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checking the bundle first turns a missing argument into a clear assertion message rather
        // than a null pointer on the next line.
        Assert.assertNotNull("arg-collection has to be set", getArguments());

        collection = (BookCollection) getArguments().getSerializable("arg-collection");
        Assert.assertNotNull("arg-collection has to be set", collection);

        // The factory hands the collection id to the view model. Scoping to this fragment returns
        // the same instance for as long as the fragment lives.
        viewModel = ViewModelProviders.of(this,
                new CollectionBooksViewModel.CollectionBooksViewModelFactory(collection.getCollectionId()))
                .get(CollectionBooksViewModel.class);
        // With the fragment as lifecycle owner, books are delivered to onChanged only while the
        // fragment is at least started.
        viewModel.getItems().observe(this, this);

        adapter = new CollectionDetailsAdapter(getContext(), new CollectionDetailsAdapter.CollectionCallback() {
            @Override
            public void onBookClick(Book book) {
                DeepLinks.openDeepLink("book/" + book.getBookId(), (AppCompatActivity) getActivity(), book.getTitle());
            }

            @Override
            public void onBookLongClick(Book book) {
            }

            @Override
            public void onLoadMore() {
                // Paging appends the next page without resetting, so earlier books stay in the
                // list.
                refreshBooks(false);
            }
        });

        // No books are requested here. loadCollection asks for the first page only after the
        // details arrive.
        loadCollection();
    }

    /**
     * With reset true, the view model is reset before the first page is requested, so a reload
     * starts from an empty list.
     */
    private void refreshBooks(boolean reset) {
        if (reset) {
            viewModel.refresh();
        }
        viewModel.loadNextPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_recycler, container, false);

        recyclerView = rootView.findViewById(R.id.recycle_view);

        // Dividers are added only on phones, because tablets use a grid from createLayoutManager.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                recyclerView.addItemDecoration(new DividerDecoration(getResources().getDrawable(android.R.drawable.divider_horizontal_bright, null)));
            } else {
                recyclerView.addItemDecoration(new DividerDecoration(getResources().getDrawable(android.R.drawable.divider_horizontal_bright)));
            }
        }

        recyclerView.setLayoutManager(createLayoutManager(getResources().getConfiguration()));
        // hook up the adapter
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getResources().getBoolean(R.bool.is_tablet)) {
            recyclerView.setLayoutManager(createLayoutManager(newConfig));
            // The adapter is refreshed after the new layout manager is set, so rows re-bind
            // against the new column count.
            adapter.refresh();
        }
    }

    /**
     * On tablets, items of view type 0 sit columnCount to a row, while types 1 and 2 fill a whole
     * row. With 4 columns, for example, four type-0 items share a row. Any other type returns -1.
     * Phones get a plain vertical list.
     */
    private RecyclerView.LayoutManager createLayoutManager(Configuration newConfig) {
        RecyclerView.LayoutManager layoutManager;
        if (getResources().getBoolean(R.bool.is_tablet)) {
            final int columnCount = AppUtils.getColumnCount(newConfig);

            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(),
                    columnCount, GridLayoutManager.VERTICAL, false);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    switch (adapter.getItemViewType(position)) {
                        case 0:
                            return 1;
                        case 1:
                            return columnCount;
                        case 2:
                            return columnCount;
                    }
                    return -1;
                }
            });
            layoutManager = gridLayoutManager;
        } else {
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        }

        return layoutManager;
    }

    /**
     * Downloads collection data - title and description
     */
    private void loadCollection() {
        ApiClient.getInstance()
                .getApi()
                .getCollection(collection.getCollectionId())
                .enqueue(new Callback<CollectionResponse>() {
                    @Override
                    public void onResponse(Call<CollectionResponse> call,
                                           Response<CollectionResponse> response) {
                        // The flag stays false unless the response is successful, has a body and
                        // carries a collection. Every other case takes the failure branch below.
                        boolean dataLoaded = false;

                        if (response.isSuccessful()) {
                            CollectionResponse collectionResponse = response.body();
                            if (collectionResponse != null) {
                                collection = collectionResponse.getCollection();

                                if (collection != null) {
                                    // When the fragment is detached, the callback stops here: no
                                    // header, no books and no toast.
                                    if (isDetached()) {
                                        return;
                                    }

                                    // Fills the adapter's header row with the fresh name and
                                    // description.
                                    adapter.setHeader(collection.getName(),
                                            collection.getDescription());
                                    // Opened by a link, the screen had no name for the toolbar
                                    // until now.
                                    if (isAdded()) {
                                        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getTitle());
                                    }
                                    dataLoaded = true;
                                }
                            }
                        }

                        // Books are requested only after the details loaded. Passing true resets
                        // the view model so paging starts from the first page.
                        if (dataLoaded) {
                            refreshBooks(true);
                        } else {
                            // fail
                            final AppCompatActivity activity = (AppCompatActivity) getActivity();
                            // A null activity means the fragment is gone, so nothing is shown and
                            // nothing is popped.
                            if (activity != null) {
                                Toast.makeText(activity, getString(
                                        R.string.failed_to_load_collection_data),
                                        Toast.LENGTH_SHORT).show();
                                // popBackStack throws IllegalStateException when the activity has
                                // already saved its state. Catching it keeps a late response from
                                // crashing the app.
                                try {
                                    activity.getSupportFragmentManager().popBackStack();
                                } catch (IllegalStateException ex) {
                                    // ignore
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CollectionResponse> call, Throwable t) {
                        // fail
                        final AppCompatActivity activity = (AppCompatActivity) getActivity();
                        if (activity != null) {
                            Toast.makeText(activity, getString(
                                    R.string.failed_to_load_collection_data),
                                    Toast.LENGTH_SHORT).show();
                            try {
                                activity.getSupportFragmentManager().popBackStack();
                            } catch (IllegalStateException ex) {
                                // ignore
                            }
                        }
                    }
                });
    }

    @Override
    public void onChanged(List<Book> books) {
        // The end-of-list flag lets the adapter know whether more pages can still be asked for.
        adapter.setBooks(books, viewModel.isEndReached());
    }

    @Override
    public SpannableString getTitle() {
        // Without a name the title is null.
        if (collection.getName() != null) {
            SpannableString title = new SpannableString(collection.getName());
            title.setSpan(new TypefaceSpan(getContext(), "PTSans-Regular.ttf"),
                    0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return title;
        }
        return null;
    }
}

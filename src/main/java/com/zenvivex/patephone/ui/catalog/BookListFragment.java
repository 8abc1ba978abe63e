/*
 * Shows the books of one genre in a swipe-to-refresh list that becomes a grid on tablets. The
 * genre id goes from the arguments into a HomeAdapter, which also serves as the callback for
 * loader id 3. The adapter reports back through ItemCountListener, so onItemCountChanged and
 * onDataChanged switch the state layout and stop the spinner. Tapping a book opens a deep link.
 * The collection callback pushes either a CollectionFragment or a GenreCollectionsFragment onto
 * the activity's back stack. onViewCreated builds the views before onActivityCreated starts the
 * loader, so swipeRefresh already exists when the spinner is turned on.
 */
package com.zenvivex.patephone.ui.catalog;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.HomeAdapter;
import com.zenvivex.patephone.infrastructure.adapters.ItemCountListener;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.BookCollection;
import com.zenvivex.patephone.infrastructure.util.AppUtils;
import com.zenvivex.patephone.infrastructure.util.DeepLinks;
import com.zenvivex.patephone.shared.BookClickListener;
import com.zenvivex.patephone.ui.SearchMenuFragment;
import com.zenvivex.patephone.ui.collection.CollectionFragment;
import com.zenvivex.patephone.ui.collection.GenreCollectionsFragment;
import com.zenvivex.patephone.ui.decoration.DividerDecoration;
import com.zenvivex.patephone.ui.widgets.StatefulRecycleLayout;

/**
 * A fragment representing a list of books per genre.
 */
public class BookListFragment extends SearchMenuFragment implements SwipeRefreshLayout.OnRefreshListener, ItemCountListener {

    /**
     * Created in onCreate rather than with the view, so the same adapter and its loaded rows
     * outlive a destroyed and re-created view.
     */
    private HomeAdapter adapter;
    private StatefulRecycleLayout stateLayout;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Returns a new instance of this fragment for the given genre id.
     */
    public static BookListFragment newInstance(int genreId) {
        Bundle args = new Bundle();
        // Key "id" must match the one read back in onCreate.
        args.putInt("id", genreId);
        BookListFragment f = new BookListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are only set by newInstance, so creating this fragment any other way
        // leaves getArguments() null and this call throws.
        int id = getArguments().getInt("id");

        // The lambda captures the genre id so that the collection callback can open the genre's
        // collection list when no specific collection is passed.
        adapter = new HomeAdapter(getContext(), getLoaderManager(), id, collection -> openCollectionOrGenre(id, collection));
        adapter.setBookListener(new BookClickListener() {
            @Override
            public void onBookClick(Book book) {
                // A tap on a book opens the book screen.
                DeepLinks.openDeepLink("book/" + book.getBookId(), (AppCompatActivity) getActivity(), book.getTitle());
            }

            // Long clicks are accepted and ignored.
            @Override
            public void onBookLongClick(Book book) {

            }
        });
        // Registers this fragment for count and error reports. onDestroy clears the registration
        // so the adapter stops calling into a dead fragment.
        adapter.setListener(this);
    }

    /**
     * A non-null collection opens that collection, and null opens the list of the genre's
     * collections. Both transactions replace R.id.container in the host activity's manager, not
     * this fragment's child manager, and add to the back stack so Back returns here. A detached
     * fragment has no activity and does nothing.
     */
    private void openCollectionOrGenre(int genreId, BookCollection collection) {
        AppCompatActivity host = (AppCompatActivity) getActivity();
        if (host == null) {
            return;
        }

        Fragment fragment;
        if (collection != null) {
            fragment = CollectionFragment.newInstance(collection);
            host.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .commit();
        } else {
            fragment = GenreCollectionsFragment.newInstance(genreId);
            host.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setup views
        stateLayout = view.findViewById(R.id.stateful_recycle_layout);
        // Clears whatever state the layout showed before, so a re-created view starts neutral
        // until the adapter reports.
        stateLayout.reset();

        recyclerView = stateLayout.getRecyclerView();
        // Tells the RecyclerView that adapter changes never alter its own size, which lets it skip
        // re-measuring itself on each update.
        recyclerView.setHasFixedSize(true);

        // Dividers are added only on phones. Tablets get a grid from createLayoutManager, where
        // horizontal rules between cells would not fit.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            // The overload that takes a theme exists from API 21 on. Older devices fall back to
            // the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                recyclerView.addItemDecoration(new DividerDecoration(getResources().getDrawable(android.R.drawable.divider_horizontal_bright, null)));
            } else {
                recyclerView.addItemDecoration(new DividerDecoration(getResources().getDrawable(android.R.drawable.divider_horizontal_bright)));
            }
        }

        // Built from the current configuration. onConfigurationChanged builds a new one when the
        // column count can change.
        recyclerView.setLayoutManager(createLayoutManager(getResources().getConfiguration()));

        // hook up adapter
        recyclerView.setAdapter(adapter);

        swipeRefresh = view.findViewById(R.id.swipe_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.text_6);
    }

    /**
     * Tablets get a vertical grid whose column count AppUtils derives from the configuration. View
     * types 0, 1 and 3 span the whole row and type 2 takes one cell. With 3 columns, for example,
     * type-2 items sit three to a row between full-width rows. Any other view type returns -1.
     * Phones get a plain vertical list.
     */
    private RecyclerView.LayoutManager createLayoutManager(Configuration newConfig) {
        RecyclerView.LayoutManager layoutManager;
        if (getResources().getBoolean(R.bool.is_tablet)) {
            final int columnCount = AppUtils.getColumnCount(newConfig);

            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), columnCount, GridLayoutManager.VERTICAL, false);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    switch (adapter.getItemViewType(position)) {
                        case 0:
                            return columnCount;
                        case 1:
                            return columnCount;
                        case 2:
                            return 1;
                        case 3:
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
     * Only the tablet grid depends on the configuration, so only there is the layout manager
     * rebuilt with the new column count. The data is then re-bound so every row is laid out
     * against the new spans.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getResources().getBoolean(R.bool.is_tablet)) {
            recyclerView.setLayoutManager(createLayoutManager(newConfig));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // start download
        swipeRefresh.setRefreshing(true);
        // Loader id 3 is shared with onDestroy and onRefresh. initLoader reuses an existing loader
        // with that id instead of creating one, and the adapter receives its results.
        getLoaderManager().initLoader(3, null, adapter);
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.clearListener();
        }
        // Destroying loader 3 stops further results from reaching the adapter after the fragment
        // is gone.
        getLoaderManager().destroyLoader(3);
        super.onDestroy();
    }

    /**
     * The adapter calls this with its new item count. Zero shows the empty state and anything else
     * shows the list. Either way the refresh spinner stops.
     */
    @Override
    public void onItemCountChanged(int count) {
        stateLayout.reset();
        if (count == 0) {
            stateLayout.showEmpty(R.string.nothing_found, R.drawable.search_empty, 0);
        } else {
            stateLayout.showContent();
        }
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Each call shows the error state with the nothing-found text and icon, whatever the data, and
     * stops the spinner.
     */
    @Override
    public void onDataChanged() {
        stateLayout.reset();
        stateLayout.showError(R.string.nothing_found, R.drawable.search_empty, 0);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * The adapter is emptied first so old rows vanish while restartLoader discards loader 3 and
     * starts it again from scratch.
     */
    @Override
    public void onRefresh() {
        // refresh list
        adapter.clear();
        getLoaderManager().restartLoader(3, null, adapter);
    }

}

/*
 * Shows the catalog as a vertical list of genres backed by a GenreAdapter, which is also the
 * callback for loader id 1. The adapter is created in onActivityCreated, after onViewCreated has
 * built the list. It reports counts or errors through ItemCountListener, which switch the state
 * layout and stop the spinner. While the fragment is resumed, a scroll listener forces the loader
 * to fetch more as the user nears the end. Swipe-to-refresh restarts the loader. The toolbar title
 * is the catalog string in a custom typeface.
 */
package com.zenvivex.patephone.ui.catalog;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.GenreAdapter;
import com.zenvivex.patephone.infrastructure.adapters.ItemCountListener;
import com.zenvivex.patephone.infrastructure.util.TypefaceSpan;
import com.zenvivex.patephone.shared.ActionBarTitleProvider;
import com.zenvivex.patephone.ui.SearchMenuFragment;
import com.zenvivex.patephone.ui.widgets.StatefulRecycleLayout;

public class CatalogFragment extends SearchMenuFragment
        implements SwipeRefreshLayout.OnRefreshListener, ItemCountListener, ActionBarTitleProvider {

    private GenreAdapter adapter;
    private StatefulRecycleLayout stateLayout;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Kept as a field so the scroll listener can read the total item count and the first visible
     * position from it.
     */
    private LinearLayoutManager layoutManager;

    public static CatalogFragment newInstance() {
        return new CatalogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        stateLayout = view.findViewById(R.id.stateful_recycle_layout);
        stateLayout.reset();

        recyclerView = stateLayout.getRecyclerView();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        swipeRefresh = view.findViewById(R.id.swipe_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.text_6);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter exists only from this point on. onDestroy checks it for null in case this
        // step never ran.
        adapter = new GenreAdapter((AppCompatActivity) getActivity());
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        swipeRefresh.setRefreshing(true);

        // start download
        getLoaderManager().initLoader(1, null, adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scroll listener is attached only while the fragment is started, and removed in onPause.
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onPause() {
        // Removing the listener here mirrors onResume, so each resume adds exactly one listener
        // and none stays attached while paused.
        recyclerView.removeOnScrollListener(scrollListener);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Clearing the listener stops the adapter from reporting into this fragment after it is
        // destroyed.
        if (adapter != null) adapter.clearListener();
        getLoaderManager().destroyLoader(1);
        super.onDestroy();
    }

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

    @Override
    public void onDataChanged() {
        stateLayout.reset();
        stateLayout.showError(R.string.nothing_found, R.drawable.search_empty, 0);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Triggers paging: as the last rows come into view, the existing loader is told to load again.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        private int visibleCount;
        private int totalCount;
        private int firstVisible;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // The number of attached child views, which is roughly the rows on screen.
            visibleCount = CatalogFragment.this.recyclerView.getChildCount();
            totalCount = layoutManager.getItemCount();
            firstVisible = layoutManager.findFirstVisibleItemPosition();

            // A load is forced when the visible window reaches the last or second-to-last item.
            // For example, 10 rows shown from position 40 of 51 items gives 40 + 10 = 50 >= 50, so
            // a load starts. With no attached children nothing has been laid out yet, so no load
            // runs. Each scroll event that meets the test forces a load again.
            if (visibleCount != 0 && (firstVisible + visibleCount >= totalCount - 1)) {
                // forceLoad makes loader 1 load again, and its result reaches the adapter through
                // the loader callbacks set up in onActivityCreated.
                getLoaderManager().getLoader(1).forceLoad();
            }
        }
    };

    /**
     * Unlike BookListFragment, the adapter is not cleared here. The rows stay until the restarted
     * loader delivers its result.
     */
    @Override
    public void onRefresh() {
        // refresh list
        getLoaderManager().restartLoader(1, null, adapter);
    }

    /**
     * The title is the catalog string with the PTSans-Regular typeface spanning all of it.
     */
    @Override
    public SpannableString getTitle() {
        SpannableString title = new SpannableString(getString(R.string.menu_catalog));
        title.setSpan(new TypefaceSpan(getContext(), "PTSans-Regular.ttf"),
                0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }
}

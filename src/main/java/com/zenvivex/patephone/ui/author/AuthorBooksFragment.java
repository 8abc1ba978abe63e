/*
 * Shows an author's books as a paged list: a single column with dividers on phones, and a grid on
 * tablets whose column count follows the configuration. onCreate builds a PagedBookAdapter for the
 * author's id and starts loader 1017 with that adapter as its callbacks. onCreateView attaches the
 * same adapter to the RecyclerView. Later pages come through the adapter's load-more callback,
 * which restarts the same loader. On tablets a configuration change replaces the grid layout
 * manager.
 */
package com.zenvivex.patephone.ui.author;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.PagedBookAdapter;
import com.zenvivex.patephone.infrastructure.model.Author;
import com.zenvivex.patephone.infrastructure.util.AppUtils;
import com.zenvivex.patephone.ui.decoration.DividerDecoration;

public class AuthorBooksFragment extends Fragment {
    /**
     * Created in onCreateView; onConfigurationChanged swaps its layout manager on tablets.
     */
    private RecyclerView mRecyclerView;
    /**
     * Created in onCreate, before any view exists, and also passed to the LoaderManager as the
     * callbacks for loader 1017, so loaded pages land directly in it.
     */
    private PagedBookAdapter mAdapter;

    /**
     * The framework recreates fragments through this no-argument constructor; the author still
     * arrives through the arguments set by newInstance.
     */
    public AuthorBooksFragment() {
    }

    /**
     * The author is stored as a Serializable under "data"; onCreate throws NullPointerException if
     * the arguments or the author are missing.
     */
    public static AuthorBooksFragment newInstance(Author author) {
        Bundle params = new Bundle();
        params.putSerializable("data", author);
        AuthorBooksFragment fragment = new AuthorBooksFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new NullPointerException("Arguments can't be null. Please run newInstance(Author author)");
        }
        Author author = (Author) arguments.getSerializable("data");
        if (author == null) {
            throw new NullPointerException("Author can't be null. Please run newInstance(Author author)");
        }

        // getActivity() is cast to AppCompatActivity, so hosting this fragment in any other
        // activity type throws ClassCastException here.
        mAdapter = new PagedBookAdapter(
                (AppCompatActivity) getActivity(),
                new PagedBookAdapter.LoadMoreCallback() {
                    @Override
                    public void onLoadMore() {
                        // Loader id 1017 is shared by the initial load and each later page; onLoadMore
                        // restarts it, and results go to mAdapter, which acts as the loader
                        // callbacks.
                        getLoaderManager().restartLoader(1017, null, mAdapter);
                    }

                    @Override
                    public void onError(String error) {}},
                author.getAuthorId()
        );

        // Started in onCreate, before any view exists; the adapter holds the data until onCreateView
        // attaches it to the RecyclerView.
        getLoaderManager().initLoader(1017, null, mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
        mRecyclerView = rootView.findViewById(R.id.recycle_view);
        // createLayoutManager picks between a grid and a list from the current configuration.
        mRecyclerView.setLayoutManager(createLayoutManager(getResources().getConfiguration()));

        // Dividers are added only to the phone list; the tablet grid gets no decoration.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            // Lollipop added getDrawable(int, Theme); a null theme is passed, and older versions
            // use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mRecyclerView.addItemDecoration(new DividerDecoration(getResources().getDrawable(android.R.drawable.divider_horizontal_bright, null)));
            } else {
                mRecyclerView.addItemDecoration(new DividerDecoration(getResources().getDrawable(android.R.drawable.divider_horizontal_bright)));
            }
        }
        // The adapter already exists from onCreate, so whatever the loader has delivered so far is
        // shown as soon as it is attached.
        mRecyclerView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only tablets rebuild, because the phone list has no column count. The grid and its span
        // lookup both hold the column count from the old configuration, so a new manager is built
        // and notifyDataSetChanged lays the items out again.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            mRecyclerView.setLayoutManager(createLayoutManager(newConfig));
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * On tablets the span lookup uses the same columnCount as the grid. With 3 columns, type-0
     * items take 1 cell each (three per row) and a type-1 item takes 3 cells (a full row).
     */
    private RecyclerView.LayoutManager createLayoutManager(Configuration configuration) {
        RecyclerView.LayoutManager layoutManager;

        if (getResources().getBoolean(R.bool.is_tablet)) {
            // Declared final so the anonymous lookup can capture it. The lookup keeps this value
            // for the life of the manager.
            final int columnCount = AppUtils.getColumnCount(configuration);
            layoutManager = new GridLayoutManager(getContext(), columnCount, GridLayoutManager.VERTICAL, false);

            ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // view type 0 takes a single cell, view type 1 spans the whole row
                    switch (mAdapter.getItemViewType(position)) {
                        case 0:
                            return 1;
                        case 1:
                            return columnCount;
                        default:
                            return -1;
                    }
                }
            });
        } else {
            // Phones get a vertical, non-reversed single-column list.
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        }
        return layoutManager;
    }

    @Override
    public void onDestroy() {
        // Destroys loader 1017 before super.onDestroy(), so no further pages are delivered to an adapter
        // that is no longer displayed.
        getLoaderManager().destroyLoader(1017);
        super.onDestroy();
    }
}

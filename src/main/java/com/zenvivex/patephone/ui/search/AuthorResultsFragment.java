/*
 * Search tab that keeps a stateful list's blank, content and nothing-found states in step with the
 * author adapter. setResults stores every value in pendingItems; if the adapter does not exist
 * yet, onCreate applies the stored value. onViewCreated chooses the first visible state from the
 * adapter's count and from whether any results have arrived. After that, ItemCountListener
 * callbacks switch the state while a view exists.
 */
package com.zenvivex.patephone.ui.search;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.AuthorListAdapter;
import com.zenvivex.patephone.infrastructure.util.AppUtils;
import com.zenvivex.patephone.infrastructure.adapters.ItemCountListener;
import com.zenvivex.patephone.ui.decoration.DividerDecoration;
import com.zenvivex.patephone.ui.widgets.StatefulRecycleLayout;

import java.io.Serializable;
import java.util.List;

/**
 * Search tab that lists author results through an AuthorListAdapter. It mirrors BookResultsFragment.
 */
public class AuthorResultsFragment extends AbstractResultsFragment implements ItemCountListener {
    private AuthorListAdapter authorAdapter;
    private RecyclerView recyclerView;

    private StatefulRecycleLayout layout;
    /**
     * Last value passed to setResults. Non-null means a search has returned, even one with no
     * items, and that is what separates the blank start state from nothing found.
     */
    private Serializable pendingItems = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here rather than in the constructor because it needs the activity; the cast
        // requires an AppCompatActivity host.
        authorAdapter = new AuthorListAdapter((AppCompatActivity) getActivity());
        authorAdapter.setListener(this);

        // Replays results that arrived before the adapter existed.
        if (pendingItems != null) {
            setResults(pendingItems);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_item, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layout = view.findViewById(R.id.stateful_recycle_layout);
        recyclerView = layout.getRecyclerView();

        recyclerView.setLayoutManager(createLayoutManager(getResources().getConfiguration()));
        recyclerView.setHasFixedSize(true);

        // Dividers are added only to the phone list. The two-argument getDrawable that takes a
        // theme exists from API 21.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Drawable divider = getResources().getDrawable(
                        android.R.drawable.divider_horizontal_bright, null);
                recyclerView.addItemDecoration(new DividerDecoration(divider));
            } else {
                Drawable divider = getResources().getDrawable(
                        android.R.drawable.divider_horizontal_bright);
                recyclerView.addItemDecoration(new DividerDecoration(divider));
            }
        }

        recyclerView.setAdapter(authorAdapter);
        // Starts in a blank empty state with no message, then moves to content or to nothing
        // found.
        layout.showEmpty("", R.drawable.search_empty, 0);
        // For example, 3 items replayed in onCreate show content, an empty list that did arrive
        // shows nothing found, and no search yet keeps the blank state.
        if (getResultCount() > 0) {
            layout.hideEmpty();
            layout.showContent();
        } else if (pendingItems != null) {
            layout.showEmpty(R.string.nothing_found, R.drawable.search_empty, 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Only tablets rebuild the layout manager, so the grid's column count follows the new
        // configuration; notifyDataSetChanged rebinds the rows for the new layout.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            recyclerView.setLayoutManager(createLayoutManager(config));
            authorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tablets get a vertical grid whose column count comes from AppUtils.getColumnCount for the
     * given configuration; phones get a single vertical list.
     */
    private RecyclerView.LayoutManager createLayoutManager(Configuration config) {
        if (getResources().getBoolean(R.bool.is_tablet)) {
            return new GridLayoutManager(getContext(),
                    AppUtils.getColumnCount(config),
                    GridLayoutManager.VERTICAL, false);
        } else {
            return new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        }
    }

    public void setResults(Serializable items) {
        // Stored even when the adapter exists, so that a later onViewCreated can tell that a
        // search has returned.
        pendingItems = items;
        if (authorAdapter != null) {
            // items must be a List, or this cast throws ClassCastException.
            authorAdapter.setAuthors((List) items);
        }
    }

    public int getResultCount() {
        // Requires onCreate to have run first, because authorAdapter is null before it.
        return authorAdapter.getItemCount();
    }

    @Override
    public void onItemCountChanged(int count) {
        // The adapter can report counts while no view exists, and the layout is touched only when
        // one does.
        if (getView() == null) {
            return;
        }
        // Content is shown first; for a count of 0, the nothing-found state is then shown after
        // it.
        layout.hideEmpty();
        layout.showContent();
        if (count == 0) {
            layout.showEmpty(R.string.nothing_found, R.drawable.search_empty, 0);
        }
    }

    @Override
    public void onDataChanged() {
        // Called when the adapter's data changes. It passes the same nothing-found text and image
        // as the count-zero case, but through showEmptyMessage.
        layout.showEmptyMessage(R.string.nothing_found, R.drawable.search_empty, 0);
    }
}

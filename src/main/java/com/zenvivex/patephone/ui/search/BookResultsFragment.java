/*
 * Lists book results and switches a StatefulRecycleLayout between a blank start, the list and a
 * nothing-found message. setResults records every value in pendingItems and passes it to the
 * adapter once onCreate has built one. onViewCreated picks the first visible state from the
 * adapter's count and pendingItems, and the adapter's ItemCountListener callbacks update that
 * state later, but only while the view exists. On tablets, the grid is rebuilt on each
 * configuration change so its column count follows the new configuration.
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
import com.zenvivex.patephone.infrastructure.adapters.BookListAdapter;
import com.zenvivex.patephone.infrastructure.util.AppUtils;
import com.zenvivex.patephone.infrastructure.adapters.ItemCountListener;
import com.zenvivex.patephone.ui.decoration.DividerDecoration;
import com.zenvivex.patephone.ui.widgets.StatefulRecycleLayout;

import java.io.Serializable;
import java.util.List;

/**
 * Search tab that lists book results through a BookListAdapter. Results that arrive before
 * onCreate are kept and replayed.
 */
public class BookResultsFragment extends AbstractResultsFragment implements ItemCountListener {
    private BookListAdapter bookAdapter;
    private RecyclerView recyclerView;

    private StatefulRecycleLayout layout;
    /**
     * Non-null once any search has returned, even an empty one, which lets onViewCreated tell the
     * blank start state from a nothing-found result.
     */
    private Serializable pendingItems = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the activity, so it is created here rather than at construction; the host must be
        // an AppCompatActivity for the cast to succeed.
        bookAdapter = new BookListAdapter((AppCompatActivity) getActivity());
        bookAdapter.setListener(this);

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

        // Uses the current configuration here, and onConfigurationChanged passes the new one
        // later.
        recyclerView.setLayoutManager(createLayoutManager(getResources().getConfiguration()));
        recyclerView.setHasFixedSize(true);

        // Only the phone list gets dividers. From API 21 the getDrawable variant that takes a
        // theme is used; earlier releases have only the one-argument form.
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

        recyclerView.setAdapter(bookAdapter);
        // Shows the blank state with no text first; the branches below then replace it with
        // content or with nothing found.
        layout.showEmpty("", R.drawable.search_empty, 0);
        // For example, a replayed list of 4 books shows content, an empty list that did arrive
        // shows nothing found, and with no search yet the blank state stays.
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

        // Phones keep their single-column list; tablets get a new grid for the new configuration,
        // and the adapter then rebinds its rows.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            recyclerView.setLayoutManager(createLayoutManager(config));
            bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The column count for tablets comes from AppUtils.getColumnCount for the configuration passed
     * in.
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
        // Recorded before the adapter check, so the value is kept whether or not onCreate has run
        // yet.
        pendingItems = items;
        if (bookAdapter != null) {
            // The Serializable must be a List, otherwise this raw cast throws ClassCastException.
            bookAdapter.setBooks((List) items);
        }
    }

    public int getResultCount() {
        // Valid only after onCreate, because bookAdapter is assigned there.
        return bookAdapter.getItemCount();
    }

    @Override
    public void onItemCountChanged(int count) {
        // Counts that arrive while no view exists are ignored; onViewCreated later derives the
        // state itself.
        if (getView() == null) {
            return;
        }
        layout.hideEmpty();

        // A count of 0 shows nothing found and any other count shows the list; for example, 0
        // gives the message and 12 gives content.
        if (count == 0) {
            layout.showEmpty(R.string.nothing_found, R.drawable.search_empty, 0);
        } else {
            layout.showContent();
        }
    }

    @Override
    public void onDataChanged() {
        // On a data change, shows the same nothing-found text and image as the count-zero case,
        // through showEmptyMessage.
        layout.showEmptyMessage(R.string.nothing_found, R.drawable.search_empty, 0);
    }
}

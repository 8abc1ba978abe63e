package com.zenvivex.patephone.ui.feed;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.FeedAdapter;
import com.zenvivex.patephone.infrastructure.model.BookCollection;
import com.zenvivex.patephone.infrastructure.util.TypefaceSpan;
import com.zenvivex.patephone.shared.ActionBarTitleProvider;
import com.zenvivex.patephone.ui.SearchMenuFragment;
import com.zenvivex.patephone.ui.collection.CollectionFragment;
import com.zenvivex.patephone.ui.collection.GenreCollectionsFragment;

/**
 * The home feed, the first screen: banners, recent collections and the editor's choice, paged.
 * FeedAdapter loads everything itself through this fragment's loaders (101, 102).
 */
public class FeedFragment extends SearchMenuFragment
        implements FeedAdapter.FeedCallback, SwipeRefreshLayout.OnRefreshListener, ActionBarTitleProvider {

    private FeedAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The adapter's row count when the last page was asked for: the progress row is bound again on
     * every change while that page is on its way, and the page is asked for once.
     */
    private int askedAtCount;

    public static FeedFragment newInstance() {
        return new FeedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts its loaders here and keeps the loaded pages across view re-creation.
        adapter = new FeedAdapter((AppCompatActivity) getActivity(), LoaderManager.getInstance(this), this);
        askedAtCount = adapter.getItemCount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        swipeRefresh = view.findViewById(R.id.swipe_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.text_6);
    }

    @Override
    public void onRefresh() {
        adapter.reset();
        askedAtCount = adapter.getItemCount();
        adapter.registerLoaders(LoaderManager.getInstance(this));
    }

    @Override
    public void loadNextPage() {
        // The feed loader asks for the page after the last one loaded when it is created anew.
        if (adapter.getItemCount() == askedAtCount) {
            return;
        }
        askedAtCount = adapter.getItemCount();
        LoaderManager.getInstance(this).restartLoader(102, null, adapter);
    }

    @Override
    public void onLoadError(String message) {
        if (getContext() == null) {
            return;
        }
        Toast.makeText(getContext(), TextUtils.isEmpty(message) ? getString(R.string.failed_to_load_feed) : message,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBannersLoaded() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onCollectionClicked(BookCollection collection) {
        if (getActivity() == null) {
            return;
        }
        // null is the strip's "more" entry, which lists every collection (genre -1). A collection
        // is opened directly (not by link) so the screen gets its name for its title.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, collection == null ? GenreCollectionsFragment.newInstance(-1)
                        : CollectionFragment.newInstance(collection))
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public SpannableString getTitle() {
        SpannableString title = new SpannableString(getString(R.string.app_name));
        title.setSpan(new TypefaceSpan(getContext(), "PTSans-Regular.ttf"),
                0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }
}

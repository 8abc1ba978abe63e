/*
 * Lists the collections of one genre in a paged vertical list. onCreate reads the genre id and
 * binds a GenreCollectionsViewModel whose LiveData feeds each list to the CollectionAdapter
 * through onChanged. It then resets the view model and loads the first page. The adapter's
 * onLoadMore callback asks for later pages, and selecting a collection opens it through a deep
 * link carrying its id and name. The adapter is made in onCreate and attached in onViewCreated,
 * once the list exists.
 */
package com.zenvivex.patephone.ui.collection;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.CollectionAdapter;
import com.zenvivex.patephone.infrastructure.model.BookCollection;
import com.zenvivex.patephone.infrastructure.util.DeepLinks;
import com.zenvivex.patephone.infrastructure.util.TypefaceSpan;
import com.zenvivex.patephone.infrastructure.viewmodel.GenreCollectionsViewModel;
import com.zenvivex.patephone.shared.ActionBarTitleProvider;
import com.zenvivex.patephone.ui.SearchMenuFragment;

import java.util.List;

import junit.framework.Assert;

/**
 * A fragment representing a list of collections within a genre
 */
public class GenreCollectionsFragment extends SearchMenuFragment
        implements Observer<List<BookCollection>>, ActionBarTitleProvider {

    private CollectionAdapter adapter;
    private GenreCollectionsViewModel viewModel;
    private RecyclerView recyclerView;

    /**
     * Returns a new instance of this fragment for the given genre id.
     */
    public static GenreCollectionsFragment newInstance(int genreId) {
        // "genre_id" must match the key read back in onCreate.
        Bundle args = new Bundle();
        args.putInt("genre_id", genreId);
        GenreCollectionsFragment f = new GenreCollectionsFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recycler, container, false);

        recyclerView = rootView.findViewById(R.id.recycle_view);

        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(inflater.getContext(),
                        LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Assert.assertNotNull("genre_id has to be set", getArguments());
        // A missing key yields -1, which is passed to the view model as the genre id.
        int genreId = getArguments().getInt("genre_id", -1);

        // The factory hands the genre id to the view model. Scoping to this fragment returns the
        // same instance for as long as the fragment lives.
        viewModel = ViewModelProviders.of(this,
                new GenreCollectionsViewModel.GenreCollectionsViewModelFactory(genreId))
                .get(GenreCollectionsViewModel.class);
        viewModel.getItems().observe(this, this);

        adapter = new CollectionAdapter(getActivity(),
                new CollectionAdapter.CollectionListener() {
                    public void onCollectionSelected(BookCollection collection) {
                        // The deep link path is "collection/" followed by the id. The name goes
                        // along for the destination's title.
                        DeepLinks.openDeepLink("collection/" + collection.getCollectionId(),
                                (AppCompatActivity) getActivity(), collection.getName());
                    }

                    @Override
                    public void onLoadMore() {
                        refreshCollections(false);
                    }
                });

        // Each onCreate resets the view model and requests the first page, so the list starts from
        // the beginning.
        refreshCollections(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is attached here because it is created in onCreate, before the
        // view exists.
        recyclerView.setAdapter(adapter);
    }

    /**
     * With reset true, the view model is reset before the next page is requested, so the first
     * page replaces the old list. With false the next page is appended.
     */
    private void refreshCollections(boolean reset) {
        if (reset) {
            viewModel.refresh();
        }
        viewModel.loadNextPage();
    }

    @Override
    public void onChanged(List<BookCollection> bookCollections) {
        // The end-of-list flag lets the adapter know whether to keep asking for more through
        // onLoadMore.
        adapter.setCollections(bookCollections, viewModel.isEndReached());
    }

    @Override
    public SpannableString getTitle() {
        // The title is a fixed string resource with the PTSans-Regular typeface spanning all of
        // it.
        SpannableString title = new SpannableString(getString(R.string.title_activity_collections));
        title.setSpan(new TypefaceSpan(getContext(), "PTSans-Regular.ttf"),
                0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }
}

/*
 * Shows the sub-genres of one genre in a ListView, fed by a Bundle loader with id 2 that reads the
 * genre id from the fragment arguments under "id". onActivityCreated attaches the adapter and
 * starts the loader once arguments exist. Results reach the current LoaderListAdapter through
 * onLoadFinished, which also stops the swipe spinner; pull-to-refresh restarts the loader, and
 * scrolling near the end forces another load. setPlateMode swaps between a book-plate adapter and
 * a plain text adapter while keeping the loaded genres. Row taps open a GenreFragment, and book
 * taps open a book deep link.
 */
package com.zenvivex.patephone.ui.catalog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.GenreBooksAdapter;
import com.zenvivex.patephone.infrastructure.adapters.LoaderListAdapter;
import com.zenvivex.patephone.infrastructure.adapters.TextListAdapter;
import com.zenvivex.patephone.infrastructure.loader.SubGenresLoader;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.Genre;
import com.zenvivex.patephone.infrastructure.util.DeepLinks;
import com.zenvivex.patephone.ui.SearchMenuFragment;

import java.util.List;

/**
 * Genre list fragment
 */
public class SubGenreListFragment extends SearchMenuFragment implements
		LoaderManager.LoaderCallbacks<Bundle>, SwipeRefreshLayout.OnRefreshListener,
		PlateModeListener {

	private ListView listView;
	private LoaderListAdapter adapter;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Worked case: with 20 items, the first visible at 12 and 7 visible, 12 + 7 = 19 >= 20 - 1, so
	 * loader 2 is forced to load. The visibleItemCount check keeps an empty or not yet laid out
	 * list from starting a load.
	 */
	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(final AbsListView view, final int scrollState) { }

		public void onScroll(final AbsListView view, final int firstVisibleItem,
				final int visibleItemCount, final int totalItemCount) {
			// load the next page when the end of the list is reached
			if (visibleItemCount != 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 1)) {
				// The id must match the one passed to initLoader in onActivityCreated.
				getLoaderManager().getLoader(2).forceLoad();
			}
		}
	};

	/**
	 * The row item is cast to Genre, so whichever adapter is active must hold Genre objects.
	 */
	private final AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) ->
			openSubGenre(parent, view, position, id);

	/**
	 * Only GenreBooksAdapter is given this listener, so book taps happen only in plate mode.
	 */
	private final View.OnClickListener bookClickListener = v -> onBookClick(v);

	private void openSubGenre(AdapterView<?> parent, View view, int position, long id) {
		GenreFragment fragment = GenreFragment.newInstance((Genre) parent.getItemAtPosition(position));
		// Replaces whatever the shared container holds and adds the change to the back stack, so
		// Back returns to this list.
		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, fragment)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack(null)
				.commit();
	}

	private void onBookClick(View v) {
		// The adapter must have put a Book in the view tag; for example, id 42 gives the path
		// "book/42", and the title is passed along with it.
		Book book = (Book) v.getTag();
		DeepLinks.openDeepLink("book/" + book.getBookId(),
				(AppCompatActivity) getActivity(), book.getTitle());
	}

	public SubGenreListFragment() {
		super();
	}

	/**
	 * Stores the genre id under "id", the same key onCreateLoader reads from the loader arguments.
	 */
	public static SubGenreListFragment newInstance(int genreId) {
		Bundle args = new Bundle();
		args.putInt("id", genreId);

		SubGenreListFragment fragment = new SubGenreListFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sub_genre_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listView = view.findViewById(R.id.list_view);
		refreshLayout = view.findViewById(R.id.swipe_layout);

		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(R.color.text_6);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Bundle args = getArguments();
		if (args == null) {
			return;
		}

		// The adapter is created only when arguments exist, so with no arguments the adapter stays
		// null and later loader callbacks or mode switches would hit no adapter.
		// A view made again on the way back keeps its adapter, so the mode chosen stays.
		adapter = adapter != null ? adapter : new GenreBooksAdapter((AppCompatActivity) getActivity(), bookClickListener);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(scrollListener);
		listView.setOnItemClickListener(itemClickListener);

		// The spinner is switched on before the loader starts and is switched off only in
		// onLoadFinished.
		refreshLayout.setRefreshing(true);
		// If loader 2 already exists, initLoader reuses it, so a recreated view reattaches to the
		// earlier data instead of reloading.
		getLoaderManager().initLoader(2, args, this);
	}

	@Override
	public void onDestroy() {
		// The loader is destroyed only with the fragment itself, not with its view, which lets a
		// returning view reuse it.
		getLoaderManager().destroyLoader(2);
		super.onDestroy();
	}

	@Override
	public Loader<Bundle> onCreateLoader(int id, Bundle args) {
		int genreId = args.getInt("id");
		// args is the Bundle given to initLoader or restartLoader, which in this class is always
		// the fragment arguments.
		return new SubGenresLoader(getActivity(), genreId);
	}

	@Override
	public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
		// The adapter that is current when the data arrives decodes the Bundle itself.
		adapter.onLoadFinished(loader, data);
		refreshLayout.setRefreshing(false);
	}

	@Override
	public void onLoaderReset(Loader<Bundle> loader) {
		adapter.onLoaderReset(loader);
	}

	@Override
	public void setPlateMode(boolean enabled) {
		// Items taken from the outgoing adapter are handed to the new one, so switching modes
		// shows the same genres without a reload.
		List<Genre> items = adapter.getItems();

		if (enabled) {
			adapter = new GenreBooksAdapter((AppCompatActivity) getActivity(), bookClickListener);
			adapter.setItems(items);
		} else {
			adapter = new TextListAdapter(getActivity());
			adapter.setItems(items);
		}

		listView.setAdapter(adapter);
	}

	@Override
	public void onRefresh() {
		Bundle args = getArguments();
		if (args == null) {
			return;
		}

		// restartLoader discards the old loader's data and loads again; onLoadFinished then ends
		// the spinner that the swipe gesture started.
		getLoaderManager().restartLoader(2, args, this);
	}
}

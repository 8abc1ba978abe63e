/*
 * Lists the user's books from one of four sources, each backed by a BookCache singleton that
 * setSource chooses: local, cloud (listened), viewed history or favorites. The view builds a phone
 * list or a tablet grid around a BooksAdapter. refreshBooks sets the search query as the cache
 * filter, then onBooksLoaded reads the cache into the adapter and updates the empty placeholder
 * and the result count. loadBooks and removeBook receive this fragment as their
 * BooksLoadedListener. For LOCAL and CLOUD, a local broadcast receiver that is registered only
 * between onResume and onPause reloads or re-reads the cache. A long press opens a menu for the
 * source, and its first item removes the book.
 */
package com.zenvivex.patephone.ui.mybooks;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.BooksAdapter;
import com.zenvivex.patephone.infrastructure.cache.BookCache;
import com.zenvivex.patephone.infrastructure.cache.BooksLoadedListener;
import com.zenvivex.patephone.infrastructure.cache.FavoritesCache;
import com.zenvivex.patephone.infrastructure.cache.HistoryManager;
import com.zenvivex.patephone.infrastructure.cache.ListenedBookCache;
import com.zenvivex.patephone.infrastructure.cache.LocalBookCache;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.util.AppUtils;
import com.zenvivex.patephone.infrastructure.util.DeepLinks;
import com.zenvivex.patephone.shared.BookClickListener;
import com.zenvivex.patephone.ui.decoration.DividerDecoration;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;
import com.zenvivex.patephone.ui.widgets.StatefulRecycleLayout;

import java.util.List;
import java.util.Locale;

public class MyBooksFragment extends Fragment implements BooksLoadedListener {
	private BooksAdapter bookAdapter;
	private StatefulRecycleLayout stateLayout;
	private RecyclerView recyclerView;
	private View searchResultLayout;
	private CustomFontTextView searchResultLabel;
	/**
	 * Null or empty hides the search result label.
	 */
	private String searchQuery;

	private BookCache bookSource;
	/**
	 * Used as is when the fragment gets no "source" argument.
	 */
	private Source source = Source.CLOUD;
	/**
	 * Stays null for VIEWED and FAVORITES, so those sources register no receiver.
	 */
	private BroadcastReceiver receiver = null;

	public static MyBooksFragment newInstance(Source source, String query) {
		MyBooksFragment fragment = new MyBooksFragment();
		fragment.setSource(source);
		fragment.setSearchQuery(query);
		// Kept in the arguments too, so a tab restored by the pager gets its source back.
		Bundle args = new Bundle();
		args.putSerializable("source", source);
		fragment.setArguments(args);

		return fragment;
	}

	public void setSearchQuery(String query) {
		this.searchQuery = query;
		// The query is stored first, so later calls to refreshBooks pick it up; refreshBooks
		// itself does nothing until the view has been created.
		if (this.bookSource != null) {
			refreshBooks();
		}
	}

	/**
	 * Runs from newInstance and again from onCreate; each call replaces the cache reference and,
	 * for LOCAL and CLOUD, the receiver.
	 */
	private void setSource(Source source) {
		this.source = source;

		switch (this.source) {
			case LOCAL:
				this.bookSource = LocalBookCache.getInstance();
				// A local change triggers a full reload, and its result comes back through
				// onBooksLoaded.
				this.receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						bookSource.loadBooks(context, MyBooksFragment.this);
					}
				};
				break;
			case CLOUD:
				this.bookSource = ListenedBookCache.getInstance();
				// A cloud change only re-reads the cache into the adapter, with no reload and no
				// placeholder update.
				this.receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// bookAdapter is null until onViewCreated has run.
						if (bookAdapter != null) {
							bookAdapter.setBooks(bookSource.getBooks(context));
						}
					}
				};
				break;
			case VIEWED:
				this.bookSource = HistoryManager.getInstance();
				break;
			case FAVORITES:
				this.bookSource = FavoritesCache.getInstance();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// A fragment recreated by the system comes back through the no-argument constructor,
			// so the source is rebuilt here from the arguments.
			setSource((Source) getArguments().getSerializable("source"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my_books, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		stateLayout = view.findViewById(R.id.stateful_recycle_layout);
		searchResultLayout = view.findViewById(R.id.search_result_layout);
		searchResultLabel = view.findViewById(R.id.search_result_label);
		recyclerView = stateLayout.getRecyclerView();
		recyclerView.setLayoutManager(
				createLayoutManager(getResources().getConfiguration()));
		recyclerView.setHasFixedSize(true);

		if (!getResources().getBoolean(R.bool.is_tablet)) {
			// getDrawable with a theme argument exists only from Lollipop, so older devices use
			// the one-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				recyclerView.addItemDecoration(new DividerDecoration(
						getResources().getDrawable(android.R.drawable.divider_horizontal_bright, null)));
			} else {
				recyclerView.addItemDecoration(new DividerDecoration(
						getResources().getDrawable(android.R.drawable.divider_horizontal_bright)));
			}
		}

		this.bookAdapter = new BooksAdapter(view.getContext(), source, new BookClickListener() {
			@Override
			public void onBookClick(Book book) {
				DeepLinks.openDeepLink("book/" + book.getBookId(),
						(AppCompatActivity) getActivity(), book.getTitle());
			}

			@Override
			public void onBookLongClick(Book book) {
				if (book == null) {
					return;
				}

				// Do not delete book
				if ((source == Source.CLOUD) && book.isPurchased()) {
					return;
				}

				// The label array depends on the source, but only index 0 is acted on, in
				// EditDialogClickListener.
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
				int menuLabelsResourceID;
				switch (source) {
					case CLOUD:
						menuLabelsResourceID = R.array.cloud_books_edit_dialog_items;
						break;
					case LOCAL:
						menuLabelsResourceID = R.array.local_books_edit_dialog_items;
						break;
					case FAVORITES:
						menuLabelsResourceID = R.array.favorites_edit_dialog_items;
						break;
					case VIEWED:
						menuLabelsResourceID = R.array.viewed_books_edit_dialog_items;
						break;
					default:
						menuLabelsResourceID = R.array.cloud_books_edit_dialog_items;
						break;
				}

				dialogBuilder.setTitle(book.getTitle())
						.setItems(menuLabelsResourceID, new EditDialogClickListener(book));
				dialogBuilder.show();
			}
		});
		this.recyclerView.setAdapter(this.bookAdapter);

		// create the book source if it is not set yet
		if (this.bookSource == null) {
			// A fragment made without newInstance or arguments still gets the cache for the
			// default CLOUD source here.
			setSource(source);
		}

		refreshBooks();
	}

	/**
	 * Filters and redraws synchronously from what the cache already holds, without waiting for
	 * loadBooks. Before onViewCreated has found searchResultLayout, it does nothing.
	 */
	private void refreshBooks() {
		if (searchResultLayout != null) {
			// The filter is set on the shared cache before onBooksLoaded and the label read
			// getBooks from it.
			bookSource.applyFilter(searchQuery, searchResultLayout.getContext());
			onBooksLoaded();
			updateSearchResultLabel();
		}
	}

	private void updateSearchResultLabel() {
		if (searchResultLayout == null) {
			return;
		}

		if (TextUtils.isEmpty(searchQuery)) {
			searchResultLayout.setVisibility(View.GONE);
		} else {
			searchResultLayout.setVisibility(View.VISIBLE);
			// Shows how many books the cache returns, for example "3" for three matches; Locale.US
			// keeps the digits ASCII.
			searchResultLabel.setText(
					String.format(Locale.US,
							"%d", bookSource.getBooks(searchResultLayout.getContext()).size()));
		}
	}

	/**
	 * On tablets, AppUtils derives the column count from the given configuration; phones get a
	 * single vertical list.
	 */
	private RecyclerView.LayoutManager createLayoutManager(Configuration config) {
		if (getResources().getBoolean(R.bool.is_tablet)) {
			return new GridLayoutManager(getContext(), AppUtils.getColumnCount(config), GridLayoutManager.VERTICAL, false);
		} else {
			return new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		}
	}

	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		// Only tablets rebuild the layout manager, because their column count is derived from the
		// configuration.
		if (getResources().getBoolean(R.bool.is_tablet)) {
			this.recyclerView.setLayoutManager(createLayoutManager(config));
			this.bookAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The receiver registered in onResume is released here so it never outlives the visible state.
		if (receiver != null) {
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(receiver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (receiver != null) {
			// different actions for cloud and local sets
			IntentFilter filter = source == Source.CLOUD ? new IntentFilter("book_removed")
					: new IntentFilter("dlmgr.reload");
			LocalBroadcastManager.getInstance(getActivity())
					.registerReceiver(receiver, filter);
		}

		// Shows cached books at once with the current filter; loadBooks then receives this
		// fragment so it can call onBooksLoaded again.
		refreshBooks();
		bookSource.loadBooks(getActivity(), this);
	}

	@Override
	public void onBooksLoaded() {
		// stop loading indicator
		this.stateLayout.hideProgress();

		Context context = getContext();
		// When the fragment is detached, getContext returns null, so the progress is hidden and
		// nothing else is touched.
		if (context == null) {
			return;
		}

		List<Book> books = this.bookSource.getBooks(context);

		if (books.size() == 0) {
			// This is only the default; each listed source sets its own icon and message.
			int iconId = R.drawable.my_indicator_remote;

			// set placeholder text depending on data set
			switch (source) {
				case CLOUD:
					iconId = R.drawable.my_indicator_remote;
					this.stateLayout.showPlaceholder(R.string.empty_remote, iconId, 0);
					break;
				case LOCAL:
					iconId = R.drawable.my_indicator_local;
					this.stateLayout.showPlaceholder(R.string.empty_local, iconId, 0);
					break;
				case VIEWED:
					iconId = R.drawable.my_indicator_history;
					this.stateLayout.showPlaceholder(R.string.empty_history, iconId, 0);
					break;
				case FAVORITES:
					iconId = R.drawable.ic_heart_o;
					this.stateLayout.showPlaceholder(R.string.empty_favorites, iconId, 0);
					break;
			}
		} else {
			// hide placeholder view
			this.stateLayout.hidePlaceholder();
		}

		// Null before onViewCreated builds the adapter.
		if (bookAdapter != null) {
			this.bookAdapter.setBooks(books);
		}

		updateSearchResultLabel();
	}

	/**
	 * Keeps the long-pressed book for the dialog; index 0 of every menu array is treated as
	 * Remove, and other indices do nothing.
	 */
	private class EditDialogClickListener implements DialogInterface.OnClickListener {
		private final Book book;

		EditDialogClickListener(Book book) {
			super();
			this.book = book;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == 0) {
				//On "Remove" clicked
				bookSource.removeBook(this.book, getContext(), MyBooksFragment.this);
				// Redraws from the cache right away; removeBook was also given this fragment as
				// the listener for a later onBooksLoaded.
				refreshBooks();
			}
		}
	}

	/**
	 * Each value picks a cache, a placeholder, a long-press menu and, for LOCAL and CLOUD only, a
	 * broadcast action.
	 */
	public enum Source {
		LOCAL,
		CLOUD,
		FAVORITES,
		VIEWED
	}
}

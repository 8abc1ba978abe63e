/*
 * Hosts the My Books tabs in a ViewPager with a sliding tab strip and drives a toolbar search
 * whose text goes to the pager adapter. The query lives in one field that survives recreation
 * through the saved state. setQuery stores the query and forwards it only once onActivityCreated
 * has built the adapter, so earlier calls just record the text. The options menu puts the saved
 * query back into the SearchView and reopens the view when the query is not empty. The query
 * listener is detached in onPause. The fragment also supplies a styled action bar title.
 */
package com.zenvivex.patephone.ui.mybooks;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.MyBooksPagerAdapter;
import com.zenvivex.patephone.infrastructure.util.TypefaceSpan;
import com.zenvivex.patephone.shared.ActionBarTitleProvider;
import com.zenvivex.patephone.ui.widgets.SlidingTabLayout;

/**
 * Fragment with nested pager for MyBooks
 */
public class MyBooksPagerFragment extends Fragment implements ActionBarTitleProvider {
	public static final String TAG = "b";

	private ViewPager pager;
	private MyBooksPagerAdapter pagerAdapter;
	private SlidingTabLayout slidingTabs;
	private SearchView searchView;
	/**
	 * Current search text: null before any input, and restored from "query" in onCreate.
	 */
	private String query;

	public static MyBooksPagerFragment newInstance() {
		return new MyBooksPagerFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			query = savedInstanceState.getString("query");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A screen made again (after a restore) filters its tabs by the same query.
		outState.putString("query", query);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_pager_my_books, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		pager = view.findViewById(R.id.my_books_pager);
		slidingTabs = view.findViewById(R.id.sliding_tabs);
		slidingTabs.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			slidingTabs.setSelectedIndicatorColors(getResources().getColor(R.color.text_6, null));
		} else {
			slidingTabs.setSelectedIndicatorColors(getResources().getColor(R.color.text_6));
		}

		ViewCompat.setElevation(slidingTabs,
				getResources().getDimensionPixelSize(R.dimen.headerbar_elevation));

		// pagerAdapter is still null at this point, so this only keeps the field; the tabs get the
		// query in onActivityCreated.
		setQuery(query);
	}

	@Override
	public void onPause() {
		if (searchView != null) {
			// Detaching the listener first means query changes made while paused are not forwarded
			// to setQuery.
			searchView.setOnQueryTextListener(null);
			searchView.clearFocus();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		Activity activity = getActivity();
		if (activity != null) {
			Toolbar toolBar = activity.findViewById(R.id.toolbar);

			// Removes the toolbar's elevation so that the tab strip, given headerbar elevation in
			// onViewCreated, carries the shadow below it.
			ViewCompat.setElevation(toolBar, 0);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The child fragment manager ties the tab fragments to this fragment's lifecycle.
		pagerAdapter = new MyBooksPagerAdapter(getChildFragmentManager(), pager.getContext());
		pager.setAdapter(pagerAdapter);
		slidingTabs.setViewPager(pager);

		// The adapter now exists, so the stored query reaches the tabs.
		setQuery(query);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.search_my_books, menu);

		final MenuItem item = menu.findItem(R.id.action_my_search);
		Drawable drawable = item.getIcon();
		// mutate keeps the tint from spreading to other users of the same icon drawable.
		drawable.mutate().setColorFilter(getResources().getColor(R.color.actionbar_text), PorterDuff.Mode.SRC_IN);

		item.setIcon(drawable);

		searchView = (SearchView) item.getActionView();
		searchView.setMaxWidth(Integer.MAX_VALUE);
		searchView.setQueryHint(getResources().getString(R.string.search_hint));
		// Puts the saved query back into the field without submitting it.
		searchView.setQuery(query, false);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String newText) {
				setQuery(newText);
				// Returning false leaves the SearchView's default submit handling in place, while
				// change events are reported as handled.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				setQuery(newText);
				return true;
			}
		});

		item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				// Expanding clears the SearchView text, and that change reaches setQuery as an
				// empty string. The copy taken here is put back 10 ms later, after that reset.
				String query = MyBooksPagerFragment.this.query;
				searchView.postDelayed(() -> restoreQuery(query), 10);

				return true;
			}

			private void restoreQuery(String query) {
				searchView.setQuery(query, false);
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				return true;
			}
		});

		// restore search bar if query is not empty
		if (!TextUtils.isEmpty(query)) {
			searchView.clearFocus();
			// Expanding runs the listener above, which restores the saved query into the field.
			item.expandActionView();
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	private void setQuery(String query) {
		this.query = query;

		if (pagerAdapter != null) {
			pagerAdapter.setQuery(this.query);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		// The search item opens as an action view, so a tap on it is simply reported as handled.
		if (menuItem.getItemId() == R.id.action_my_search) {
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public SpannableString getTitle() {
		SpannableString title = new SpannableString(getString(R.string.menu_my_books));

		// The span runs from 0 to the title's length, so the whole title uses the named font.
		title.setSpan(new TypefaceSpan(getContext(), "PTSans-Regular.ttf"), 0, title.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return title;
	}
}

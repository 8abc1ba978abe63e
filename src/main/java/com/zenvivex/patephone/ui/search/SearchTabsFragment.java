/*
 * Search screen in which a search field in the options menu drives one SearchLoader and a pager of
 * result tabs shows what it loads. The loader callbacks are passed on to SearchPagerAdapter, which
 * builds the loader and receives its Bundle results; each finished load also shows the tabs again
 * and removes the toolbar's elevation. The loader exists only between onStart and onStop, so
 * search looks it up on every call. Typed text reloads it as a suggestion, while a submitted query
 * clears the field's focus and reloads it in full.
 */
package com.zenvivex.patephone.ui.search;

import android.app.SearchManager;
import android.content.Context;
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

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.SearchPagerAdapter;
import com.zenvivex.patephone.infrastructure.loader.SearchLoader;
import com.zenvivex.patephone.infrastructure.util.TypefaceSpan;
import com.zenvivex.patephone.shared.ActionBarTitleProvider;
import com.zenvivex.patephone.ui.widgets.SlidingTabLayout;

public class SearchTabsFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Bundle>, ActionBarTitleProvider {
    /**
     * Loader id passed in through newInstance; the loader is registered under it with the
     * activity's LoaderManager.
     */
    private int loaderId;

    private SearchView searchView;
    private SearchPagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;
    /**
     * Last trimmed query, written back into the search field whenever the menu is rebuilt.
     */
    private String query = null;

    public static SearchTabsFragment newInstance(int loaderId) {
        Bundle args = new Bundle();
        // The id travels in the arguments Bundle, which is kept when the system recreates the
        // fragment; onCreate reads it back under the same key.
        args.putInt("arg-loaderId", loaderId);
        SearchTabsFragment fragment = new SearchTabsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments must be non-null, so the fragment has to be created through newInstance.
        loaderId = getArguments().getInt("arg-loaderId");
        // Uses the child fragment manager, so the tab fragments belong to this fragment rather
        // than to the activity.
        pagerAdapter = new SearchPagerAdapter(getChildFragmentManager(), getActivity());
        // Uses the activity's LoaderManager, not this fragment's; initLoader reuses an existing
        // loader with this id instead of creating a new one.
        getActivity().getSupportLoaderManager().initLoader(loaderId, null, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ViewPager mViewPager = view.findViewById(R.id.search_pager);
        mViewPager.setAdapter(pagerAdapter);
        tabLayout = view.findViewById(R.id.sliding_tabs);
        // Each tab is inflated from tab_indicator, with its title placed in the text1 view.
        tabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        tabLayout.setViewPager(mViewPager);
        // Set accent color for the tab indicator here
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tabLayout.setSelectedIndicatorColors(
                    getResources().getColor(R.color.text_6, null));
        } else {
            tabLayout.setSelectedIndicatorColors(
                    getResources().getColor(R.color.text_6));
        }
        // The tab strip gets the header elevation while refreshToolbar sets the toolbar's
        // elevation to 0, so the tabs cast the shadow rather than the toolbar.
        ViewCompat.setElevation(tabLayout, getResources().getDimensionPixelSize(R.dimen.headerbar_elevation));
    }

    @Override
    public void onPause() {
        // searchView stays null until the options menu has been created.
        if (searchView != null) {
            searchView.clearFocus();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the tab and toolbar state again each time the screen resumes.
        refreshToolbar();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop destroys the loader; coming back to this screen from the back stack needs it
        // again, or a new query finds no loader.
        getActivity().getSupportLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public void onStop() {
        // Pairs with initLoader in onStart, so the loader exists only while the fragment is
        // started.
        getActivity().getSupportLoaderManager().destroyLoader(loaderId);
        super.onStop();
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // The pager adapter decides which loader to build for the given id and args.
        return pagerAdapter.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        // The results reach the tabs first, and only then is the toolbar adjusted.
        pagerAdapter.onLoadFinished(loader, data);
        refreshToolbar();
    }

    private void refreshToolbar() {
        // Needs the activity's toolbar and this fragment's tabLayout, so it depends on
        // onViewCreated having run.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        tabLayout.setVisibility(View.VISIBLE);
        ViewCompat.setElevation(toolbar, 0.0f);
    }

    @Override
    public void onLoaderReset(Loader<Bundle> loader) {
        pagerAdapter.onLoaderReset(loader);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_advanced, menu);
        final SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // The action view of action_search must be an androidx SearchView, or the cast fails.
        SearchView aSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // Integer.MAX_VALUE lets the field take the full toolbar width, and turning off iconified
        // mode keeps it expanded rather than collapsed to an icon.
        aSearchView.setMaxWidth(Integer.MAX_VALUE);
        aSearchView.setIconified(false);
        aSearchView.setIconifiedByDefault(false);
        aSearchView.setQueryHint(getResources().getString(R.string.search_hint));
        // Takes the search configuration from the hosting activity's searchable metadata.
        aSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Restores the last query without submitting it, so rebuilding the menu does not start a
        // search.
        aSearchView.setQuery(query, false);
        aSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // When this returns false, SearchView also carries out its default submit action.
                return search(s.trim(), false);
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return search(s.trim(), true);
            }
        });
        // When a query is already present, the field starts without focus.
        if (!TextUtils.isEmpty(query)) {
            aSearchView.clearFocus();
        }
        searchView = aSearchView;
        super.onCreateOptionsMenu(menu, inflater);
    }

    private boolean search(String searchQuery, boolean isSuggestion) {
        // Only a submit clears focus; while typing, the field keeps it.
        if (!isSuggestion) {
            searchView.clearFocus();
        }
        // Stored even when it is empty or no loader exists, so the next rebuild of the menu shows
        // it.
        query = searchQuery;
        // The loader is destroyed in onStop and created in onStart, so it can be missing here.
        Loader loader = getActivity().getSupportLoaderManager().getLoader(loaderId);
        if (loader != null) {
            // An empty query is not sent to the loader and returns true, so the loader keeps its
            // current search.
            if (searchQuery.isEmpty()) {
                return true;
            } else {
                ((SearchLoader) loader).reloadWith(searchQuery, isSuggestion);
            }
        }
        // Returns false for a non-empty query, or for any query when no loader exists; only an
        // empty query with a loader present returns true.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            // Consumes taps on the search item itself, since the field is that item's action view.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public SpannableString getTitle() {
        SpannableString title = new SpannableString(getString(R.string.menu_search));
        // The span gives the whole title, from 0 to its length, the font loaded from the named
        // file.
        title.setSpan(new TypefaceSpan(getContext(), "PTSans-Regular.ttf"), 0, title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return title;
    }
}

/*
 * Hosts the search result tabs and splits one SearchLoader result among them. onLoadFinished pulls
 * book, author and reader results out of the Bundle, stores them per tab in savedStates and pushes
 * them to any live fragment. instantiateItem and destroyItem track live fragments in pages, so a
 * tab created after the load still receives its stored results.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.loader.SearchLoader;
import com.zenvivex.patephone.ui.search.AbstractResultsFragment;
import com.zenvivex.patephone.ui.search.AuthorResultsFragment;
import com.zenvivex.patephone.ui.search.BookResultsFragment;

import java.io.Serializable;

public class SearchPagerAdapter extends FragmentPagerAdapter implements LoaderManager.LoaderCallbacks<Bundle> {

  /**
   * Tab titles from a string array; the array's length decides how many tabs exist.
   */
  private final String[] titles;
  private final Context context;
  /**
   * Fragments currently attached, keyed by tab position.
   */
  private final SparseArray<AbstractResultsFragment>  pages = new SparseArray<>();
  /**
   * Last non-null results per tab, replayed into a fragment when it is instantiated.
   */
  private final SparseArray<Serializable> savedStates = new SparseArray<>();

  public SearchPagerAdapter(FragmentManager fm, Context context) {
    super(fm);
    this.context = context;
    titles = this.context.getResources().getStringArray(R.array.search_page_titles);
  }

  @Override
  public Fragment getItem(int position) {
    return createPage(position);
  }

  public AbstractResultsFragment createPage(int position) {
    // Position 0 and any position above 2 get a BookResultsFragment; positions 1 and 2 both get an
    // AuthorResultsFragment.
    switch (position) {
      case 1:
        return new AuthorResultsFragment();
      case 2:
        return new AuthorResultsFragment();
      default:
        return new BookResultsFragment();
    }
  }

  @Override public Object instantiateItem(ViewGroup container, int position) {
    // The superclass may return a fragment the FragmentManager already holds, so results are
    // pushed on every instantiation; before any load the stored value is null.
    final AbstractResultsFragment fragment = (AbstractResultsFragment) super.instantiateItem(container, position);
    pages.put(position, fragment);
    fragment.setResults(savedStates.get(position));
    return fragment;
  }

  @Override public void destroyItem(ViewGroup container, int position, Object object) {
    pages.remove(position);
    super.destroyItem(container, position, object);
  }

  @Override
  public int getCount() {
    return titles.length;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return titles[position];
  }

  @Override public Loader<Bundle> onCreateLoader(int id, Bundle args) {
    return new SearchLoader(context);
  }

  @Override public void onLoadFinished(Loader<Bundle> loader, Bundle result) {
    Serializable bookResults = null;
    Serializable authorResults = null;
    Serializable readerResults = null;
    // A null bundle or a nonzero error code leaves all three results null.
    if (result != null && result.getInt("error_message", 0) == 0) {
      bookResults = result.getSerializable("data");
      authorResults = result.getSerializable("data_extra_authors");
      readerResults = result.getSerializable(
          "data_extra_readers");
    }
    if (bookResults != null) {
      savedStates.put(0, bookResults);
    }
    if (authorResults != null) {
      savedStates.put(1, authorResults);
    }
    if (readerResults != null) {
      savedStates.put(2, readerResults);
    }
    // Attached tabs receive the values as read, null included, while savedStates above changes
    // only for non-null values.
    if (pages.get(0) != null) {
      pages.get(0).setResults(bookResults);
    }
    if (pages.get(1) != null) {
      pages.get(1).setResults(authorResults);
    }
    if (pages.get(2) != null) {
      pages.get(2).setResults(readerResults);
    }
  }

  @Override public void onLoaderReset(Loader<Bundle> loader) {}
}

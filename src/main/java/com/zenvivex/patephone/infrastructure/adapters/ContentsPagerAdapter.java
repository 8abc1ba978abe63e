/*
 * Supplies the two pages of a book's contents pager: position 1 is a BookmarksFragment and any
 * other position builds a TocFragment. Each page gets the book through its arguments bundle under
 * "book", and the table of contents is added under "contents" only when it is not null.
 * instantiateItem and destroyItem keep a position-to-fragment map of the pages currently attached.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.ChaptersResponse;
import com.zenvivex.patephone.ui.player.BookmarksFragment;
import com.zenvivex.patephone.ui.player.TocFragment;

public class ContentsPagerAdapter extends FragmentPagerAdapter {

    private final String[] titles;
    private final SparseArray<Fragment> fragments = new SparseArray<>();
    private final ChaptersResponse contents;
    private final Book book;

    public ContentsPagerAdapter(FragmentManager fm, Context context, ChaptersResponse contents, Book book) {
        super(fm);
        // The tab titles are read once and indexed by position, so the array needs at least two
        // entries.
        titles = context.getResources().getStringArray(R.array.contents_tabs);
        this.contents = contents;
        this.book = book;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 is the only other position getCount allows, so it gets the table of contents.
        if (position != 1) {
            TocFragment fragment = new TocFragment();
            Bundle args = new Bundle();
            if (contents != null) {
                args.putSerializable("contents", contents);
            }
            args.putSerializable("book", this.book);
            fragment.setArguments(args);

            return  fragment;
        }

        BookmarksFragment fragment = new BookmarksFragment();
        Bundle args = new Bundle();
        args.putSerializable("book", this.book);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The pager may return a fragment the FragmentManager already holds instead of calling
        // getItem, so the map records whichever instance is actually shown.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return 2;
    }
}

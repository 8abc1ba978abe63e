/*
 * Supplies the four tabs of the my-books pager, each a MyBooksFragment for one source, and keeps a
 * single search query in step across them. setQuery stores the query and pushes it to every
 * attached tab, new tabs receive it through newInstance, and instantiateItem pushes it again to
 * tabs the pager re-attaches. The fragments map tracks attached tabs by position and loses them in
 * destroyItem.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.ui.mybooks.MyBooksFragment;

public class MyBooksPagerAdapter extends FragmentPagerAdapter {

    private final String[] titles;
    private final SparseArray<Fragment> fragments = new SparseArray<>();
    private String query;

    public MyBooksPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        // Titles are indexed by position, so the array needs at least four entries.
        titles = context.getResources().getStringArray(R.array.my_books_tabs);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 3:
                return MyBooksFragment.newInstance(MyBooksFragment.Source.VIEWED, query);

            case 2:
                return MyBooksFragment.newInstance(MyBooksFragment.Source.FAVORITES, query);

            case 1:
                return MyBooksFragment.newInstance(MyBooksFragment.Source.LOCAL, query);
        }

        // Position 0, and any position without a case, gets the CLOUD source; 1 is LOCAL, 2 is
        // FAVORITES and 3 is VIEWED.
        return  MyBooksFragment.newInstance(MyBooksFragment.Source.CLOUD, query);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        // A tab re-attached by the pager was not told of queries typed while it was away.
        ((MyBooksFragment) fragment).setSearchQuery(query);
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

    public void setQuery(String query) {
        // The query is stored so that tabs created or re-attached later also get it. A null query
        // is stored and passed on as is.
        this.query = query;
        for (int i = 0; i < fragments.size(); i++) {
            // The cast holds because getItem only ever creates MyBooksFragment instances.
            MyBooksFragment fragment = (MyBooksFragment) fragments.valueAt(i);
            if (fragment != null) {
                fragment.setSearchQuery(query);
            }
        }
    }

    @Override
    public int getCount() {
        return 4;
    }
}

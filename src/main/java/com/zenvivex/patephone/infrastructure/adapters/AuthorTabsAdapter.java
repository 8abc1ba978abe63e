/*
 * Builds a tab pager for one author from that author's data: an about tab when a description
 * exists and a books tab when books exist. tabIds holds the chosen tabs in order. Each id is both
 * the index into the author_tabs string array for the tab title and the key TabFragmentFactory
 * uses to build the page.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Author;
import com.zenvivex.patephone.ui.author.AboutAuthorFragment;
import com.zenvivex.patephone.ui.author.AuthorBooksFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter automatically filling tabs, depending on the
 * fields of the given author
 */
public class AuthorTabsAdapter extends FragmentPagerAdapter {

    /**
     * Holds 0 (about) and/or 1 (books), always in that order, so at most two entries.
     */
    private final List<Integer> tabIds = new ArrayList<>();
    private final String[] tabTitles;
    private final Author author;

    public AuthorTabsAdapter(FragmentManager manager, Context context, Author author, TabsCallback callback) {
        super(manager);
        tabTitles = context.getResources().getStringArray(R.array.author_tabs);
        this.author = author;
        if (author.getDescription() != null && !author.getDescription().isEmpty()) {
            tabIds.add(0); // about author
        }
        if (author.getBooks() != null && !author.getBooks().isEmpty()) {
            tabIds.add(1); // author books
        }

        // The callback runs synchronously inside the constructor, so the caller must be ready to
        // handle it before the adapter is attached to a pager; with two tabs neither callback
        // fires.
        if (tabIds.size() == 0) {
            callback.onNoTabs();
        } else if (tabIds.size() == 1) {
            callback.onSingleTab();
        } else {
            author.setBio(null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Positions go through tabIds, so when only books exist, position 0 builds the books
        // fragment.
        return TabFragmentFactory.create(tabIds.get(position), author);
    }

    @Override
    public int getCount() {
        return tabIds.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // With only the books tab, position 0 reads title index 1.
        return tabTitles[tabIds.get(position)];
    }

    @Override
    public int getItemPosition(Object object) {
        // Reports every page as changed, so the pager rebuilds all fragments after
        // notifyDataSetChanged instead of reusing them.
        return POSITION_NONE;
    }

    /**
     * Factory constructing a particular fragment according to its id
     */
    private static class TabFragmentFactory {
        static Fragment create(int tabId, Author author) {
            switch (tabId) {
                case 0:
                    return AboutAuthorFragment.newInstance(author);
                case 1:
                    return AuthorBooksFragment.newInstance(author);
                default:
                    // The constructor adds only 0 and 1, so this branch is not reached through
                    // this adapter.
                    throw new IllegalArgumentException("There is no screen associated with such type");
            }
        }
    }

    /**
     * Used to handle the pager adapter's state
     */
    public interface TabsCallback {
        void onSingleTab();
        void onNoTabs();
    }
}

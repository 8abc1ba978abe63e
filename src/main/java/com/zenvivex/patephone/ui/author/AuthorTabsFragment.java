/*
 * Shows an author's content in a ViewPager with a sliding tab strip. onViewCreated styles the
 * strip and finds the pager. onActivityCreated runs after it, reads the Author from the arguments
 * and builds an AuthorTabsAdapter on the child fragment manager. It then binds the strip to the
 * pager. The adapter reports a single tab or no tabs through the TabsCallback methods, and either
 * report hides the strip.
 */
package com.zenvivex.patephone.ui.author;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.AuthorTabsAdapter;
import com.zenvivex.patephone.infrastructure.model.Author;
import com.zenvivex.patephone.ui.widgets.SlidingTabLayout;

public class AuthorTabsFragment extends Fragment implements AuthorTabsAdapter.TabsCallback {
    /**
     * Set in onViewCreated; the adapter callbacks hide it.
     */
    private SlidingTabLayout mTabLayout;
    private ViewPager mPager;

    public AuthorTabsFragment() {
    }

    public static AuthorTabsFragment newInstance(Author author) {
        Bundle params = new Bundle();
        params.putSerializable("data", author);
        AuthorTabsFragment fragment = new AuthorTabsFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_advanced_author, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTabLayout = view.findViewById(R.id.sliding_tabs);
        // Each tab is inflated from R.layout.tab_indicator, with android.R.id.text1 as the view
        // that holds the title.
        mTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        // getColor(int, Theme) exists from API 23; a null theme is passed, and older versions use
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.text_6, null));
        } else {
            //noinspection deprecation
            mTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.text_6));
        }
        mPager = view.findViewById(R.id.author_pager);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new NullPointerException("Arguments can't be null. Please run newInstance(Author author)");
        }
        Author author = (Author) arguments.getSerializable("data");
        FragmentActivity activity = getActivity();

        // The child fragment manager nests the page fragments under this fragment, so they follow
        // its lifecycle.
        AuthorTabsAdapter adapter = new AuthorTabsAdapter(getChildFragmentManager(), activity, author, this);
        mPager.setAdapter(adapter);
        // The strip is bound only after the pager has its adapter.
        mTabLayout.setViewPager(mPager);
    }

    @Override
    public void onSingleTab() {
        // Both callbacks only hide the strip; the pager stays visible and keeps its pages.
        mTabLayout.setVisibility(View.GONE);
    }

    @Override
    public void onNoTabs() {
        mTabLayout.setVisibility(View.GONE);
    }
}

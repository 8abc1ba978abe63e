package com.zenvivex.patephone.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.fragment.app.Fragment;

import com.zenvivex.patephone.R;

/**
 * Base of the browsing screens: puts the search icon into the toolbar. The item carries the id of
 * MainActivity's own search entry, so MainActivity opens the search screen for it.
 */
public class SearchMenuFragment extends Fragment {

    public SearchMenuFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The default title: the app's name.
     */
    public CharSequence getTitle() {
        return getString(R.string.app_name);
    }
}

/*
 * Hosts either a sub-genre list or the genre's book list as a child fragment, chosen by whether
 * the genre has sub-genres. The Genre comes from the arguments. onCreateView supplies a
 * FrameLayout with id android.R.id.content as the slot that the child transaction from onCreate
 * fills; commit is asynchronous, so that transaction runs after the view exists. Only in the
 * sub-genre case does it inflate a list/plate switcher and forward each toggle to the child
 * through PlateModeListener. The toolbar title is the genre name in a custom typeface.
 */
package com.zenvivex.patephone.ui.catalog;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Genre;
import com.zenvivex.patephone.infrastructure.util.TypefaceSpan;
import com.zenvivex.patephone.shared.ActionBarTitleProvider;

import junit.framework.Assert;

/**
 * A fragment representing a list of books per genre. Genre may have sub-genres.
 * This fragment will show books or a list of sub-genres.
 */
public class GenreFragment extends Fragment implements ActionBarTitleProvider {

    private Genre genre;

    /**
     * Plate mode is on at start. The switcher icon shows the other mode, the one a tap switches
     * to.
     */
    private boolean plateView = true;
    private boolean isExtended;
    /**
     * Set only when the sub-genre child is used, which is also the only case where the switcher
     * item exists.
     */
    private PlateModeListener listener;

    /**
     * Returns a new instance of this fragment for the given genre.
     */
    public static GenreFragment newInstance(Genre genre) {
        Bundle args = new Bundle();
        args.putSerializable("arg-genre", genre);
        GenreFragment f = new GenreFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Provides a container with an id for the child fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This id must match the one passed to replace in onCreate, or the child transaction finds
        // no container.
        FrameLayout idView = new FrameLayout(getContext());
        idView.setId(android.R.id.content);
        return idView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        genre = (Genre) getArguments().getSerializable("arg-genre");
        // A missing genre fails here with an assertion error instead of a null pointer in the
        // calls below.
        Assert.assertNotNull("ARG_GENRE should be set", genre);

        isExtended = genre.hasSubgenres();
        if (isExtended) {
            SubGenreListFragment subGenreListFragment = SubGenreListFragment.newInstance(genre.getGenreId());
            // The listener is set only in the sub-genre case, and the switcher item is inflated
            // only then too, so onOptionsItemSelected can rely on it.
            listener = subGenreListFragment;
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, subGenreListFragment)
                    .commit();
        } else {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, BookListFragment.newInstance(genre.getGenreId()))
                    .commit();
        }

        // Without this call the framework never asks this fragment for onCreateOptionsMenu or
        // onPrepareOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isExtended) {
            inflater.inflate(R.menu.genre_list_extended_menu, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    // Only changes the icon of MenuItem
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The item is absent when the genre has no sub-genres, so the null check skips the icon
        // update then.
        MenuItem item = menu.findItem(R.id.list_plate_switcher);
        if (item != null) {
            item.setIcon(plateView ?
                    R.drawable.button_list : R.drawable.button_plates);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.list_plate_switcher) {
            // The flag is flipped, the icon updated at once, and the child told the new mode. Each
            // tap alternates between plate and list.
            plateView = !plateView;
            item.setIcon(plateView ?
                    R.drawable.button_list : R.drawable.button_plates);
            listener.setPlateMode(plateView);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public SpannableString getTitle() {
        // Without a genre name the title is null.
        if (genre.getName() != null) {
            SpannableString title = new SpannableString(genre.getName());
            title.setSpan(new TypefaceSpan(getContext(), "PTSans-Regular.ttf"),
                    0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return title;
        }

        return null;
    }
}

/*
 * Shows the list of genres and also serves as the LoaderManager callback that fills it.
 * onCreateLoader builds a GenresLoader, and onLoadFinished reads the result bundle and either
 * installs the genre list or, on error, only refreshes the view. Tapping a genre row swaps a
 * GenreFragment for that genre into the activity's R.id.container. Both result paths report to the
 * listener inherited from BaseRecyclerAdapter when one is set.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.loader.GenresLoader;
import com.zenvivex.patephone.infrastructure.model.Genre;
import com.zenvivex.patephone.ui.catalog.GenreFragment;
import com.zenvivex.patephone.ui.holders.ItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class GenreAdapter extends BaseRecyclerAdapter<ItemViewHolder> implements LoaderManager.LoaderCallbacks<Bundle> {

    private List<Genre> genres;
    private final LayoutInflater inflater;
    private final AppCompatActivity activity;

    public GenreAdapter(AppCompatActivity activity) {
        genres = new ArrayList<>();
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_genre, parent, false);
        ItemViewHolder vh = new ItemViewHolder(v);
        // Every row shares this one navigation action, and the holder passes in the genre that was
        // tapped.
        vh.setListener(genre -> openGenre(genre));
        return vh;
    }

    private void openGenre(Genre genre) {
        GenreFragment fragment = GenreFragment.newInstance(genre);
        // The replace is added to the back stack, so Back returns to the genre list.
        activity
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, final int position) {
        holder.bind(genres.get(position));
    }

    @Override
    public int getItemCount() {
        return genres.size();
    }

    @Override
    public long getItemId(int position) {
        return genres.get(position).getGenreId();
    }

    @NonNull
    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        return new GenresLoader(activity);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Bundle> loader, Bundle result) {
        // A missing error_message reads as 0, so a bundle without that key counts as success and
        // its "data" entry is taken as the genre list.
        if (result.getInt("error_message", 0) == 0) {
            setGenres((List<Genre>) result.getSerializable("data"));

            if (listener != null) {
                listener.onItemCountChanged(genres.size());
            }
        }
        else {
            notifyDataSetChanged();
            if (listener != null) {
                listener.onDataChanged();
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Bundle> loader) {
        // Drops the reference to the loader's data without notifying the view.
        genres = new ArrayList<>();
    }

    public void setGenres(List<Genre> items) {
        if (items != null) {
            // The given list is kept as is, not copied. A null argument keeps the current genres
            // but still refreshes the view.
            genres = items;
        }
        notifyDataSetChanged();
    }
}

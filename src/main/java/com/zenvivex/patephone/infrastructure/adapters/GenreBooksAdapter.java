/*
 * Shows genres as plates in an adapter-backed list. A loader delivers a Bundle to onLoadFinished,
 * which copies the genre list into items. getView then binds each genre through a GenreViewHolder
 * built with the click listener and the activity.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.content.Loader;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Genre;
import com.zenvivex.patephone.ui.holders.GenreViewHolder;

import java.util.ArrayList;
import java.util.List;

public class GenreBooksAdapter extends LoaderListAdapter {
  private final LayoutInflater inflater;
  private final View.OnClickListener clickListener;
  private final List<Genre> items;
  private final AppCompatActivity activity;

  public GenreBooksAdapter(AppCompatActivity activity, View.OnClickListener clickListener) {
    inflater = LayoutInflater.from(activity);
    this.clickListener = clickListener;
    items = new ArrayList<>();
    this.activity = activity;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return getGenre(position);
  }

  public Genre getGenre(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    return items.get(position).getGenreId();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    GenreViewHolder holder;
    View view = convertView;

    // reuse views
    if (view == null) {
      // New rows are inflated once and keep their holder in the view tag; recycled rows reuse it,
      // so the tag must always hold a GenreViewHolder.
      view = inflater.inflate(R.layout.item_genre_books_plate, parent, false);
      holder = new GenreViewHolder(view, clickListener, activity);
      view.setTag(holder);
    } else {
      holder = (GenreViewHolder) view.getTag();
    }

    holder.bind(getGenre(position));
    return view;
  }

  @Override
  public void onLoadFinished(Loader loader, Bundle data) {
    // An absent or zero "error_message" counts as success, and the "data" entry is then expected
    // to be a serializable list of Genre.
    if (data.getInt("error_message", 0) == 0) {
      setItems((List<Genre>) data.getSerializable("data"));
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {
    items.clear();
  }

  @Override
  public List<Genre> getItems() {
    // Returns the adapter's own list rather than a copy, so changes made to it affect what is
    // shown.
    return items;
  }

  @Override
  public void setItems(List<Genre> incoming) {
    // Null input keeps the current genres.
    if (incoming != null) {
      items.clear();
      notifyDataSetChanged();
      items.addAll(incoming);
      notifyDataSetChanged();
    }
  }
}

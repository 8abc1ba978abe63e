/*
 * Lists genres as text rows. A loader Bundle arrives in onLoadFinished and setItems copies its
 * genre list. getView then binds each entry through a CountViewHolder kept in the row's tag.
 */
package com.zenvivex.patephone.infrastructure.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.content.Loader;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Genre;
import com.zenvivex.patephone.ui.holders.CountViewHolder;

import java.util.ArrayList;
import java.util.List;

public class TextListAdapter extends LoaderListAdapter {
  private final Context context;
  private final List<Genre> items;

  public TextListAdapter(Context context) {
    this.context = context;
    items = new ArrayList<>();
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
    CountViewHolder holder;
    View view = convertView;

    // reuse views
    if (view == null) {
      // Each row view is inflated once from the stored context, and recycled views reuse the
      // holder kept in their tag.
      view = LayoutInflater.from(context).inflate(R.layout.item_text_list, parent, false);
      holder = new CountViewHolder(view);
      view.setTag(holder);
    } else {
      holder = (CountViewHolder) view.getTag();
    }

    holder.bind(getGenre(position));
    return view;
  }

  @Override
  public void onLoadFinished(Loader loader, Bundle data) {
    // Zero or missing "error_message" means success, and "data" must then hold a list of Genre;
    // any other result leaves the list as it was.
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
    return items;
  }

  @Override
  public void setItems(List<Genre> incoming) {
    // Null input is ignored, so the previous genres stay visible.
    if (incoming != null) {
      items.clear();
      notifyDataSetChanged();
      items.addAll(incoming);
      notifyDataSetChanged();
    }
  }
}

/*
 * Plain row showing a genre's name and its book count. The count goes through String.valueOf so
 * that setText receives text rather than an int, which TextView would treat as a string resource
 * id.
 */
package com.zenvivex.patephone.ui.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Genre;

public class CountViewHolder extends RecyclerView.ViewHolder {
    private final TextView titleLabel;
    private final TextView countLabel;

    public CountViewHolder(View itemView) {
        super(itemView);
        titleLabel = itemView.findViewById(R.id.label_title);
        countLabel = itemView.findViewById(R.id.label_count);
    }

    public void bind(Genre item) {
        titleLabel.setText(item.getName());
        countLabel.setText(String.valueOf(item.getBooksNumber()));
    }
}

/*
 * Tile for a genre that shows its name and the cover of its first book, with an optional tap
 * listener. The tap handler set in the constructor reads both the item field and the listener
 * field at tap time. So setListener may be called before or after bind, and taps made before any
 * listener is set are dropped.
 */
package com.zenvivex.patephone.ui.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.Genre;
import com.zenvivex.patephone.infrastructure.model.Image;
import com.zenvivex.patephone.infrastructure.util.ImageSelector;
import com.zenvivex.patephone.shared.ItemClickListener;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    private final TextView titleLabel;
    private final ImageView imageView;
    private Genre item;
    /**
     * Null until setListener is called; while it is null, taps are ignored.
     */
    private ItemClickListener clickListener = null;

    public ItemViewHolder(View itemView) {
        super(itemView);
        titleLabel = itemView.findViewById(R.id.label_title);
        imageView = itemView.findViewById(R.id.image_view);
        itemView.setOnClickListener(v -> onItemClick(v));
    }

    private void onItemClick(View view) {
        if (clickListener != null) {
            clickListener.onItemClick(item);
        }
    }

    public void bind(Genre item) {
        this.item = item;
        // item must be non-null, because getName is called on it directly.
        titleLabel.setText(item.getName());

        // A recycled row drops the previous genre's cover and any load still due for it.
        Picasso.get().cancelRequest(imageView);
        imageView.setImageDrawable(null);

        Book book = item.getFirstBook();
        if (book != null) {
            List<Image> images = book.getImages();
            if (images != null && images.size() > 0) {
                // Passes -1 as the width rather than a measured size, unlike BookViewHolder, which
                // passes a dimension resource.
                Image cover = ImageSelector.findImageForWidth(images, -1);
                // No placeholder is set, so when there is no usable cover the view stays blank
                // after the reset above.
                if (cover != null) {
                    Picasso.get()
                            .load(cover.getUrl())
                            .fit()
                            .centerCrop()
                            .into(imageView);
                }
            }
        }
    }

    public void setListener(ItemClickListener listener) {
        this.clickListener = listener;
    }
}

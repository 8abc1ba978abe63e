/*
 * Binds one book to a strip card. The cover is picked from the book's images for the card's
 * declared width and loaded with Picasso, or the no-cover drawable is shown. A null book only
 * clears the tag.
 */
package com.zenvivex.patephone.ui.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.Image;
import com.zenvivex.patephone.infrastructure.util.ImageSelector;
import com.squareup.picasso.Picasso;

/**
 * Small book card in a horizontal strip: cover and title. The bound book is kept in the item
 * view's tag, which is where the strip's shared click listener reads it from.
 */
public class HorizontalBookViewHolder extends RecyclerView.ViewHolder {
    private final ImageView coverImage;
    private final TextView titleLabel;

    public HorizontalBookViewHolder(@NonNull View itemView) {
        super(itemView);
        coverImage = itemView.findViewById(R.id.book_image);
        titleLabel = itemView.findViewById(R.id.book_title);
    }

    public void bind(Book book) {
        // The tag is set before the null check, so a recycled card bound to a null entry carries
        // null and the click listener never sees the previous book.
        itemView.setTag(book);
        if (book == null) {
            return;
        }
        titleLabel.setText(book.getTitle());

        // The cover view's layout-params width is passed to ImageSelector to choose among the
        // book's images.
        int width = coverImage.getLayoutParams().width;
        Image cover = ImageSelector.findImageForWidth(book.getImages(), width);
        if (cover != null && cover.getUrl() != null) {
            Picasso.get()
                    .load(cover.getUrl())
                    .placeholder(R.drawable.no_cover)
                    .fit()
                    .centerCrop()
                    .into(coverImage);
        } else {
            // Cancelling matters because views are recycled: a pending load for the previous book
            // could otherwise finish later and replace the no-cover drawable.
            Picasso.get().cancelRequest(coverImage);
            coverImage.setImageResource(R.drawable.no_cover);
        }
    }
}

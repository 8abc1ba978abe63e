/*
 * Binds a Book to the row's cover, author names and title. setClickListener installs handlers that
 * read the book field at event time, so they report whichever book bind stored last, whether bind
 * ran before or after them.
 */
package com.zenvivex.patephone.ui.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.Image;
import com.zenvivex.patephone.infrastructure.util.ImageSelector;
import com.zenvivex.patephone.shared.BookClickListener;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Row for one book, showing its cover, authors and title. A tap and a long press go to its
 * BookClickListener.
 */
public class BookViewHolder extends RecyclerView.ViewHolder {
    private final View itemView;
    private final ImageView coverImage;
    private final TextView authorLabel;
    private final TextView titleLabel;

    /**
     * Reassigned by bind, including to null, and passed as it stands to the click listener.
     */
    Book book;

    public BookViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;

        coverImage = itemView.findViewById(R.id.book_image);
        authorLabel = itemView.findViewById(R.id.author);
        titleLabel = itemView.findViewById(R.id.book_title);
    }

    private void onBookClick(BookClickListener clickListener, View view) {
        clickListener.onBookClick(book);
    }

    /**
     * Replaces any handlers set earlier on the row.
     */
    public void setClickListener(BookClickListener clickListener) {
        itemView.setOnClickListener(v -> onBookClick(clickListener, v));
        itemView.setOnLongClickListener(v -> onBookLongClick(clickListener, v));
    }

    private boolean onBookLongClick(BookClickListener clickListener, View view) {
        clickListener.onBookLongClick(book);

        // Returning true marks the long press as consumed, so no normal click follows it.
        return true;
    }

    public void bind(Book data) {
        this.book = data;
        // A null book stops here, and the views keep the text and cover of the previous binding.
        if (this.book == null) {
            return;
        }

        authorLabel.setText(book.getAuthorNames(titleLabel.getContext()));
        titleLabel.setText(book.getTitle());

        List<Image> images = this.book.getImages();

        if (images != null && images.size() > 0) {
            // getDimension returns the size in pixels as a float, which is truncated to int;
            // ImageSelector then picks an image from the book's list for that width.
            int dimen = (int) coverImage.getContext().getResources()
                    .getDimension(R.dimen.image_book_size);
            Image cover = ImageSelector.findImageForWidth(images, dimen);
            // Without a matching image, or with an empty list, no new load starts. no_cover shows
            // while loading, and fit with centerCrop scales the image to fill the view.
            if (cover != null) {
                Picasso.get()
                        .load(cover.getUrl())
                        .placeholder(R.drawable.no_cover)
                        .fit()
                        .centerCrop()
                        .into(coverImage);
            }
        }
    }
}

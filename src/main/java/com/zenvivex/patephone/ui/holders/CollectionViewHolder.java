/*
 * Shows a book collection as an upper-cased name, an optional HTML description and up to five
 * cover thumbnails. The constructor finds the five image views by building their id names at
 * runtime. bind shows or hides each slot according to the number of books. Each visible slot loads
 * its cover through a post, so ImageSelector picks the image from the view itself later rather
 * than at bind time.
 */
package com.zenvivex.patephone.ui.holders;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.BookCollection;
import com.zenvivex.patephone.infrastructure.model.Image;
import com.zenvivex.patephone.infrastructure.util.ImageSelector;
import com.squareup.picasso.Picasso;

public class CollectionViewHolder extends RecyclerView.ViewHolder {
    /**
     * Five slots, so a collection with more books shows only its first five covers.
     */
    private final ImageView[] coverImages = new ImageView[5];
    private final TextView nameLabel;
    private final TextView descriptionLabel;

    public CollectionViewHolder(@NonNull View itemView) {
        super(itemView);
        Context context = itemView.getContext();

        for (int i = 0; i < coverImages.length; i++) {
            String imageId = "image_" + i;
            // Resolves ids named image_0 to image_4 by name, so the layout must define all five;
            // getIdentifier returns 0 when no such id exists.
            int resId = context.getResources().getIdentifier(imageId, "id", context.getPackageName());
            coverImages[i] = itemView.findViewById(resId);
        }

        nameLabel = itemView.findViewById(R.id.collection_name);
        descriptionLabel = itemView.findViewById(R.id.collection_description);
    }

    public void bind(BookCollection data) {
        // The name must be non-null, because toUpperCase is called on it directly.
        nameLabel.setText(data.getName().toUpperCase());
        String description = data.getDescription();
        // Trimmed first and then checked again, so a description made only of whitespace counts as
        // empty and hides the label.
        if (!TextUtils.isEmpty(description)) {
            description = description.trim();
        }

        if (!TextUtils.isEmpty(description)) {
            // The overload that takes flags exists only from API 24; older releases have only the
            // one-argument fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                descriptionLabel.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));
            } else {
                descriptionLabel.setText(Html.fromHtml(description));
            }
            descriptionLabel.setVisibility(View.VISIBLE);
        } else {
            // The text is cleared as well as hidden, so a recycled row keeps no old description.
            descriptionLabel.setText(null);
            descriptionLabel.setVisibility(View.GONE);
        }

        // getBooks must be non-null. For example, with 3 books, slots 0 to 2 are shown and loaded
        // and slots 3 and 4 are hidden.
        int cnt = data.getBooks().size();
        for (int i = 0; i < coverImages.length; i++) {
            ImageView image = coverImages[i];
            if (i < cnt) {
                image.setVisibility(View.VISIBLE);
                try {
                    Book book = data.getBooks().get(i);
                    // Any exception while fetching the book leaves that slot visible with no new
                    // load started.
                    image.post(() -> loadCover(book, image));
                } catch (Exception ignored) {
                }
            } else {
                image.setVisibility(View.GONE);
            }
        }
    }

    private static void loadCover(Book book, ImageView view) {
        Image cover = ImageSelector.findImageForView(book.getImages(), view);
        // No load starts when no image fits or when the chosen image has no URL.
        if (cover != null && cover.getUrl() != null) {
            Picasso.get().load(cover.getUrl()).placeholder(R.drawable.no_cover)
                    .fit().centerCrop().into(view);
        }
    }
}

package com.zenvivex.patephone.ui.holders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.CollectionsAdapter;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.BookCollection;
import com.zenvivex.patephone.infrastructure.model.Image;
import com.zenvivex.patephone.infrastructure.util.ImageSelector;
import com.zenvivex.patephone.ui.widgets.ImageStack;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection card in a horizontal strip: a stack of up to three covers and the name. An entry
 * without books (such as the trailing "more" entry) shows the empty stack border.
 */
public class HorizontalCollectionViewHolder extends RecyclerView.ViewHolder {
    private final ImageStack imageStack;
    private final TextView nameLabel;

    /**
     * Read when the card is tapped, so rebinding changes the target without setting a new
     * listener.
     */
    private BookCollection collection;

    public HorizontalCollectionViewHolder(@NonNull View itemView) {
        super(itemView);
        imageStack = itemView.findViewById(R.id.image_stack);
        nameLabel = itemView.findViewById(R.id.collection_name);
    }

    /**
     * The listener gets the collection bound when the card is tapped.
     */
    public void bindClickListener(CollectionsAdapter.CollectionClickListener listener) {
        itemView.setOnClickListener(v -> {
            // A tap before the first bind is ignored.
            if (collection != null) {
                listener.onItemClick(collection);
            }
        });
    }

    public void bind(BookCollection data) {
        this.collection = data;
        nameLabel.setText(data.getName());

        List<String> urls = new ArrayList<>();
        List<Book> books = data.getBooks();
        if (books != null) {
            int width = imageStack.getLayoutParams().width;
            for (Book book : books) {
                // Stops at three covers. Books without a usable cover are skipped and not counted:
                // with five books where the second has none, the stack shows the first, third and
                // fourth.
                if (urls.size() == 3) {
                    break;
                }
                Image cover = ImageSelector.findImageForWidth(book.getImages(), width);
                if (cover != null && cover.getUrl() != null) {
                    urls.add(cover.getUrl());
                }
            }
        }
        // Null or empty books give an empty array, which shows the empty stack border.
        imageStack.setImages(urls.toArray(new String[0]));
    }
}

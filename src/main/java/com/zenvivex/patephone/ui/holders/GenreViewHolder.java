package com.zenvivex.patephone.ui.holders;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.HorizontalBookAdapter;
import com.zenvivex.patephone.infrastructure.model.Genre;
import com.zenvivex.patephone.ui.decoration.SpaceItemDecoration;

/**
 * Plate for one sub-genre in a list view row: its name, its book count and a horizontal strip of
 * its sample books. Taps on a book go to the book click listener with the book in the view's
 * tag; taps elsewhere on the row are left to the list.
 */
public class GenreViewHolder {
    private final TextView nameLabel;
    private final TextView countLabel;
    private final HorizontalBookAdapter booksAdapter;

    /**
     * Holds the views of one list row and is built once per row view, so the strip's layout
     * manager and spacing decoration are added only once and do not pile up when the row is
     * rebound.
     */
    public GenreViewHolder(View view, View.OnClickListener bookClickListener, AppCompatActivity activity) {
        nameLabel = view.findViewById(R.id.label_title);
        countLabel = view.findViewById(R.id.label_count);
        booksAdapter = new HorizontalBookAdapter(bookClickListener);

        RecyclerView booksPlate = view.findViewById(R.id.books_plate);
        // The strip's size does not depend on its books, so new books do not relayout it.
        booksPlate.setHasFixedSize(true);
        booksPlate.setLayoutManager(new LinearLayoutManager(activity,
                LinearLayoutManager.HORIZONTAL, false));
        booksPlate.setAdapter(booksAdapter);
        booksPlate.addItemDecoration(new SpaceItemDecoration(activity));
    }

    public void bind(Genre genre) {
        nameLabel.setText(genre.getName());
        int booksNumber = genre.getBooksNumber();
        // The count is passed twice: once to pick the plural form and once as the number put into
        // it.
        countLabel.setText(countLabel.getResources()
                .getQuantityString(R.plurals.books, booksNumber, booksNumber));
        booksAdapter.setBooks(genre.getBooks());
    }
}

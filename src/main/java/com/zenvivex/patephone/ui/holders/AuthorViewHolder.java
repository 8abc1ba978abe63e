/*
 * Row for one author that shows the name, a book count with the right plural form, and a
 * horizontal strip of that author's books. The constructor wires the row tap, the nested list and
 * its adapter once. bind then puts a new author into the shared field that the tap handler reads,
 * so a tap reports whichever author was bound last, including null.
 */
package com.zenvivex.patephone.ui.holders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.HorizontalBookAdapter;
import com.zenvivex.patephone.infrastructure.model.Author;
import com.zenvivex.patephone.shared.AuthorClickListener;
import com.zenvivex.patephone.ui.decoration.SpaceItemDecoration;

public class AuthorViewHolder extends RecyclerView.ViewHolder {
    /**
     * One adapter per holder, created once and refilled by bind, so a recycled row reuses its
     * nested list instead of building a new one.
     */
    private final HorizontalBookAdapter booksAdapter;
    private final TextView nameLabel;
    private final TextView countLabel;

    private Author author;

    public AuthorViewHolder(@NonNull View itemView,
                            AuthorClickListener clickListener,
                            View.OnClickListener bookClickListener) {
        super(itemView);
        // The lambda reads the author field at tap time, not at construction, so it follows every
        // later bind.
        itemView.setOnClickListener(v -> onAuthorClick(clickListener, v));

        this.nameLabel = itemView.findViewById(R.id.author_name_label);
        this.countLabel = itemView.findViewById(R.id.number_of_books_label);
        this.booksAdapter = new HorizontalBookAdapter(bookClickListener);

        RecyclerView booksPlate = itemView.findViewById(R.id.books_plate);
        // Tells the RecyclerView that its own size does not depend on the adapter's content, so
        // changing the books does not force it to re-measure itself.
        booksPlate.setHasFixedSize(true);

        // Add a Linear Layout Manager
        Context context = itemView.getContext();
        booksPlate.setLayoutManager(new LinearLayoutManager(context,
                LinearLayoutManager.HORIZONTAL, false));

        // Attach Adapter
        booksPlate.setAdapter(booksAdapter);
        // Added once here: adding it in bind would stack one more spacing decoration on every
        // rebind.
        booksPlate.addItemDecoration(new SpaceItemDecoration(context));
    }

    private void onAuthorClick(AuthorClickListener clickListener, View view) {
        // Passes the field as it stands, which is null if the last bind received null.
        clickListener.onAuthorClick(author);
    }

    public void bind(Author data) {
        // Stored before the null check so that a null bind also clears what a later tap reports;
        // the labels and the book strip keep their previous content in that case.
        this.author = data;
        if (author == null) {
            return;
        }
        itemView.setTag(author);

        String firstName = author.getFirstName();
        String lastName = author.getLastName();
        String fullName;
        StringBuilder nameBuilder = new StringBuilder();

        // Null or empty parts are skipped, and a newline goes between the parts only when both
        // exist. For example, first F and last L gives "F\nL", a null first name with last L gives
        // "L", and two empty parts give an empty label.
        if (firstName != null && firstName.length() > 0) {
            nameBuilder.append(firstName);
        }
        if (lastName != null && lastName.length() > 0) {
            if (nameBuilder.length() > 0) {
                nameBuilder.append("\n");
                nameBuilder.append(lastName);
            } else {
                nameBuilder.append(lastName);
            }
        }

        fullName = nameBuilder.toString();
        nameLabel.setText(fullName);

        int booksNumber = author.getBooksNumber();
        // getQuantityString uses booksNumber twice, once to choose the plural form and once as the
        // format argument, which is why it is passed twice.
        countLabel.setText(countLabel.getContext().getResources()
                .getQuantityString(R.plurals.books, booksNumber, booksNumber));
        // Refills the nested strip with this author's books, replacing those of the author bound
        // before.
        booksAdapter.setBooks(author.getBooks());
    }
}

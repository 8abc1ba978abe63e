/*
 * Genre entry parsed from JSON with an id, name, book count, a subgenre flag and an optional book
 * list.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Genre implements Serializable {
    private static final long serialVersionUID = 337315174682786580L;

    @SerializedName("id")
    private int genreId;

    @SerializedName("name")
    private String name;

    @SerializedName("books_number")
    private int booksNumber;

    @SerializedName("have_subgenres")
    private boolean haveSubgenres;

    @SerializedName("books")
    private List<Book> books;

    /**
     * Plain public flag, false by default and without a SerializedName mapping; nothing in this
     * class reads or writes it.
     */
    public boolean selected = false;

    /**
     * Sets only the id; name and books stay null and the count stays zero.
     */
    public static Genre create(int genreId) {
        Genre genre = new Genre();
        genre.genreId = genreId;
        return genre;
    }

    public int getGenreId() {
        return genreId;
    }

    public String getName() {
        return name;
    }

    public int getBooksNumber() {
        return booksNumber;
    }

    public boolean hasSubgenres() {
        return haveSubgenres;
    }

    public List<Book> getBooks() {
        return books;
    }

    /**
     * Returns null when the book list is absent or empty, so callers must check before using the
     * result.
     */
    public Book getFirstBook() {
        if (books != null && books.size() > 0) {
            return books.get(0);
        }
        return null;
    }
}

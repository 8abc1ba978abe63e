/*
 * Holds a named group of books from JSON: id, name, description and the book list. create sets
 * only the id and name, leaving description and books null until a parsed response supplies them.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class BookCollection implements Serializable {
    private static final long serialVersionUID = 6374841603808193677L;

    @SerializedName("id")
    private int collectionId;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    /**
     * Entries are full Book objects, so the same URL and download helpers apply to each of them.
     */
    @SerializedName("books")
    private List<Book> books;

    public static BookCollection create(int collectionId, String name) {
        BookCollection collection = new BookCollection();
        collection.collectionId = collectionId;
        collection.name = name;
        return collection;
    }

    public int getCollectionId() {
        return collectionId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<Book> getBooks() {
        return books;
    }
}

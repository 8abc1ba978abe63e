/*
 * Holds one author record as Gson maps it from JSON keys such as first_name, role and books, and
 * is Serializable like the other model types here. After parsing, only the bio can be changed,
 * through its setter. getFullName builds a display name from the two name fields.
 */
package com.zenvivex.patephone.infrastructure.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Author implements Serializable {
    private static final long serialVersionUID = -8615614812971820022L;

    @SerializedName("id")
    private int authorId;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("description")
    private String description;

    @SerializedName("role")
    private Abbreviation role;

    @SerializedName("bio")
    private String bio;

    @SerializedName("books_number")
    private int booksNumber;

    @SerializedName("books")
    private List<Book> books;

    public int getAuthorId() {
        return authorId;
    }

    /**
     * Joins only the non-empty name parts with a single space. First "X" and last null give "X",
     * and both present give "X Y". If neither is present, the result is the empty string rather
     * than null.
     */
    public String getFullName() {
        List<String> parts = new ArrayList<>();
        if (!TextUtils.isEmpty(firstName)) {
            parts.add(firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            parts.add(lastName);
        }
        if (parts.size() > 0) {
            return TextUtils.join(" ", parts);
        } else {
            return "";
        }
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDescription() {
        return description;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public List<Book> getBooks() {
        return books;
    }

    Abbreviation getRole() {
        return role;
    }

    public int getBooksNumber() {
        return booksNumber;
    }
}

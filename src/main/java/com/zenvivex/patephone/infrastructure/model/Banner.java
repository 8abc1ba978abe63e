/*
 * Describes one banner: a route string, an optional linked book and its images, read by Gson from
 * the route, book and images keys. It is Serializable like the other models here.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Banner implements Serializable {
    private static final long serialVersionUID = 8338945018234777759L;

    @SerializedName("route")
    private String route;

    @SerializedName("book")
    private Book book;

    @SerializedName("images")
    private List<Image> images;

    public String getRoute() {
        return route;
    }

    public List<Image> getImages() {
        return images;
    }

    public Book getBook() {
        return book;
    }
}

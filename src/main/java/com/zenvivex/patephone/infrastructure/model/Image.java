/*
 * Image reference from JSON pairing an ImageType value with a URL.
 */
package com.zenvivex.patephone.infrastructure.model;

import android.net.Uri;

import com.zenvivex.patephone.shared.ImageType;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Image implements Serializable {
    private static final long serialVersionUID = 2035667305424603229L;

    @SerializedName("type")
    private ImageType type;

    @SerializedName("url")
    private String url;

    public ImageType getType() {
        return type;
    }

    public String getUrl() {
        // Relative URLs get the API base address prepended; absolute ones, which carry a scheme,
        // pass through unchanged.
        if (Uri.parse(url).isAbsolute()) {
            return url;
        } else {
            return "https://api.audiobooks.example" + url;
        }
    }
}

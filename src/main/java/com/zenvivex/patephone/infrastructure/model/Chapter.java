/*
 * One chapter entry parsed from JSON: a name and a text timecode.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.zenvivex.patephone.infrastructure.util.TimeFormat;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Chapter implements Serializable {
    private static final long serialVersionUID = -3642962921736556204L;

    @SerializedName("name")
    private String name;

    @SerializedName("timecode")
    private String timecode;

    public String getName() {
        return name;
    }

    /**
     * Parses the timecode through TimeFormat.parseDuration on each call with no caching, so
     * ChaptersResponse's search reparses every chapter it visits.
     */
    public long getTimeMillis() {
        return TimeFormat.parseDuration(timecode);
    }
}

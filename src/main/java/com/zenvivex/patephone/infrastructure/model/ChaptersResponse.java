/*
 * Wraps a chapter list and maps a playback time to the chapter that contains it.
 */
package com.zenvivex.patephone.infrastructure.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChaptersResponse extends BaseResponse {
    private static final long serialVersionUID = -4382902590684807634L;

    @SerializedName("chapters")
    private List<Chapter> chapters;

    public List<Chapter> getChapters() {
        return chapters;
    }

    /**
     * Stops at the first chapter whose start is at or before the time and whose successor starts
     * later; a time past the last start gives the last index and an empty list gives -1. Starts of
     * 0, 60000 and 120000 ms with time 90000 give 1.
     */
    public int findChapterIndex(long time) {
        int result = -1;
        if (chapters.size() > 0) {
            int currentChapter = 0;
            Chapter current = chapters.get(currentChapter);
            for (int i = 1; i < chapters.size(); i++) {
                Chapter next = chapters.get(i);
                if (next.getTimeMillis() > time && current.getTimeMillis() <= time) {
                    break;
                }
                currentChapter = i;
                current = next;
            }
            result = currentChapter;
        }
        return result;
    }

    public Chapter getChapter(int index) {
        // An index at or beyond the size gives null.
        if (chapters.size() > 0 && index < chapters.size()) {
            return chapters.get(index);
        }
        return null;
    }

    public int getChapterCount() {
        return chapters.size();
    }
}

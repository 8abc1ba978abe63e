/*
 * Describes one audiobook parsed from JSON and derives from it playback URLs, display text and
 * local storage paths. Relative server URLs are joined to a fixed API base address. Which stream
 * is offered depends on the user session's subscription and pending-login flags and on the
 * purchased flag. Download status combines the per-book state kept in ProgressStore with the size
 * of the content file on disk, and getContentDir picks where that file lives from the
 * external-storage preference. deleteContent removes the content directory and the cache entry,
 * resets the stored progress and state to 0, and announces the removal with a local broadcast.
 */
package com.zenvivex.patephone.infrastructure.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.storage.ProgressStore;
import com.zenvivex.patephone.infrastructure.util.AppUtils;
import com.zenvivex.patephone.infrastructure.util.Prefs;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Book implements Serializable {
    private static final long serialVersionUID = 2787516188735251485L;

    @SerializedName("id")
    private int bookId;

    @SerializedName("title")
    private String title;

    @SerializedName("duration")
    private int duration;

    @SerializedName("stream_url")
    private String streamUrl;

    @SerializedName("free_stream_url")
    private String freeStreamUrl;

    @SerializedName("free_period_end")
    private long freePeriodEnd;

    @SerializedName("preview_stream_url")
    private String previewStreamUrl;

    @SerializedName("m4b")
    private String m4bUrl;

    @SerializedName("m4b_file_size")
    private long m4bFileSize;

    @SerializedName("description")
    private String description;

    @SerializedName("authors")
    private List<Author> authors;

    @SerializedName("images")
    private List<Image> images;

    @SerializedName("publish")
    private String publish;

    @SerializedName("purchased")
    private boolean purchased;

    /**
     * Sets only the id and title; lists stay null and flags false, so getImages and getAuthors
     * return null on such an instance.
     */
    public static Book create(int bookId, String title) {
        Book book = new Book();
        book.bookId = bookId;
        book.title = title;
        return book;
    }

    public int getBookId() {
        return bookId;
    }

    /**
     * Returns the value unchanged when it already has a scheme, otherwise prefixes the API base
     * address, so a relative "/files/7.m4b" becomes the base followed by that path; null stays
     * null.
     */
    public String getM4bUrl() {
        if (m4bUrl != null) {
            if (Uri.parse(m4bUrl).isAbsolute()) {
                return m4bUrl;
            } else {
                return "https://api.audiobooks.example" + m4bUrl;
            }
        }
        return null;
    }

    public String getTitle() {
        return title;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public List<Image> getImages() {
        return images;
    }

    public List<Author> getAuthors() {
        return authors;
    }

    /**
     * The four public name methods differ only in the role abbreviation they pass and whether
     * links are built; this one is the unlinked author form.
     */
    public String getAuthorNames(Context ctx) {
        return buildPersonList("author", false, ctx);
    }

    public String getAuthorLinks(boolean linked, Context ctx) {
        return buildPersonList("author", linked, ctx);
    }

    public String getPublisherLinks(boolean linked, Context ctx) {
        return buildPersonList("publisher", linked, ctx);
    }

    public String getReaderLinks(boolean linked, Context ctx) {
        return buildPersonList("reader", linked, ctx);
    }

    /**
     * Matches people by role abbreviation and stops after two names, adding the "others" text only
     * when more than two people of this role exist.
     */
    private String buildPersonList(String abbr, boolean linked, Context ctx) {
        StringBuilder builder = new StringBuilder();
        int count = 0;
        if (authors != null) {
            for (Author author : authors) {
                if (author.getRole() == null || !abbr.equals(author.getRole().abbr)) {
                    continue;
                }
                String fullName = author.getFullName();
                // Null or empty names are skipped and do not count toward the limit of two.
                if (fullName != null && fullName.length() > 0) {
                    if (builder.length() == 0) {
                        if (linked) {
                            // Every linked entry uses an "author/<id>/<name>" href whatever role
                            // is being listed, with the name repeated as link text.
                            builder.append("<a href=\"author/").append(author.getAuthorId()).append("/").append(fullName).append("\">").append(fullName).append("</a>");
                        } else {
                            builder.append(fullName);
                        }
                    } else if (linked) {
                        builder.append(", ").append("<a href=\"author/").append(author.getAuthorId()).append("/").append(fullName).append("\">").append(fullName).append("</a>");
                    } else {
                        builder.append(", ").append(fullName);
                    }
                    // countRole scans the whole list by role alone, empty names included, so three
                    // readers whose third has an empty name still yield "A, B" followed by a space
                    // and the others string.
                    if (++count >= 2) {
                        if (countRole(abbr) > 2) {
                            builder.append(" ").append(ctx.getString(R.string.others));
                        }
                        break;
                    }
                }
            }
        }
        return builder.toString();
    }

    /**
     * Called only from inside the authors null check in buildPersonList, where the list is known
     * to exist.
     */
    private int countRole(String abbr) {
        int count = 0;
        for (Author author : authors) {
            if (author.getRole() != null && abbr.equals(author.getRole().abbr)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Strips markup to plain text, using the mode-taking fromHtml on API 24 and later and the
     * one-argument form below it; a null description gives null.
     */
    public String getPlainDescription() {
        if (description == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            return Html.fromHtml(description).toString();
        }
    }

    public String getStreamUrl(Context ctx) {
        // Without an active subscription and without a purchase, only an ad stream built from the
        // preview URL is possible, and only while a login is pending; every other case here
        // returns null.
        if (!UserSession.getInstance(ctx).isSubscriptionActive() && !purchased) {
            if (previewStreamUrl != null) {
                Uri uri = Uri.parse(previewStreamUrl);
                String url = "https://api.audiobooks.example";
                if (uri.isAbsolute()) {
                    // For an absolute preview URL only its scheme and authority are kept, so the
                    // ad playlist path is placed on the preview's host instead of the API base.
                    url = new android.net.Uri.Builder()
                            .scheme(uri.getScheme())
                            .encodedAuthority(uri.getEncodedAuthority())
                            .build().toString();
                }
                if (UserSession.getInstance(ctx).hasPendingLogin()) {
                    // For book 42 this gives the chosen host followed by
                    // "/stream/hls/ad/42/fileList.m3u8".
                    return url + "/stream/hls/ad/" + bookId + "/fileList.m3u8";
                }
            }
            return null;
        } else if (streamUrl != null) {
            if (Uri.parse(streamUrl).isAbsolute()) {
                return streamUrl;
            } else {
                return "https://api.audiobooks.example" + streamUrl;
            }
        }
        return null;
    }

    public String getPreviewStreamUrl() {
        if (Uri.parse(previewStreamUrl).isAbsolute()) {
            return previewStreamUrl;
        } else {
            return "https://api.audiobooks.example" + previewStreamUrl;
        }
    }

    public boolean isFreeAvailable() {
        // freePeriodEnd is read as epoch milliseconds, so an absent value of 0 maps to the start
        // of 1970 and gives false.
        return freeStreamUrl != null && freeStreamUrl.length() > 0 && getFreePeriodEnd().after(new Date());
    }

    public String getFreeStreamUrl() {
        if (Uri.parse(freeStreamUrl).isAbsolute()) {
            return freeStreamUrl;
        } else {
            return "https://api.audiobooks.example" + freeStreamUrl;
        }
    }

    /**
     * Builds a new Date on each call, so callers cannot change the stored value through the
     * returned object.
     */
    public Date getFreePeriodEnd() {
        return new Date(freePeriodEnd);
    }

    public String getPublishDate() {
        return publish;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Requires both ProgressStore state 2 and a content file at least as long as the
     * server-reported m4b size; a SecurityException while checking the file counts as not
     * downloaded.
     */
    public boolean isDownloaded(Context ctx) {
        int state = ProgressStore.getInstance().getState(bookId);
        if (state != 2) return false;
        File contentFile = getContentFile(ctx);
        try {
            return contentFile.exists() && contentFile.length() >= m4bFileSize;
        } catch (SecurityException s) {
            return false;
        }
    }

    public File getContentFile(Context ctx) {
        return new File(getContentDir(ctx), getContentFileName());
    }

    private String getContentFileName() {
        return Integer.toString(bookId) + ".content";
    }

    /**
     * Reports 0 instead of 2 when the stored state is 2 but the file check in isDownloaded fails,
     * so a missing or shorter file reads as not downloaded.
     */
    public int getDownloadState(Context ctx) {
        int state = ProgressStore.getInstance().getState(bookId);
        if (state == 2 && !isDownloaded(ctx))
            return 0;
        return state;
    }

    /**
     * && binds tighter than ||, so this is true when purchased, when a login is pending, or when a
     * non-empty stream URL meets an active subscription.
     */
    public boolean isStreamable(Context ctx) {
        return !TextUtils.isEmpty(streamUrl) && UserSession.getInstance(ctx).isSubscriptionActive() || UserSession.getInstance(ctx).hasPendingLogin() || purchased;
    }

    public File getContentDir(Context ctx) {
        if (Prefs.isSaveToExternal(ctx)) {
            File dirs[] = ctx.getExternalFilesDirs(null);
            if (dirs != null) {
                // The folder under the chosen storage root is "cont" plus the id, for example
                // "cont42".
                String contentDirName = "cont" + Integer.toString(bookId);
                // Prefer an external directory that already holds the complete file
                if (ProgressStore.getInstance().getState(bookId) == 2) {
                    for (File extDir : dirs) {
                        if (AppUtils.isExternalStorageMounted(extDir)) {
                            File contentDir = new File(extDir, contentDirName);
                            if (contentDir.exists()) {
                                File contentFile = new File(contentDir, getContentFileName());
                                if (contentFile.exists() && contentFile.length() >= m4bFileSize) {
                                    return contentDir;
                                }
                            }
                        }
                    }
                }
                // Otherwise take the last mounted external storage that reports a nonzero size
                File targetExternalDir = null;
                for (File extDir : dirs) {
                    if (AppUtils.isExternalStorageMounted(extDir)) {
                        // A SecurityException from getTotalSpace only skips that root; the loop
                        // keeps the last root that passes.
                        try {
                            long totalSpace = extDir.getTotalSpace();
                            if (totalSpace > 0) {
                                targetExternalDir = extDir;
                            }
                        } catch (SecurityException e) {
                        }
                    }
                }
                if (targetExternalDir != null) {
                    File contentDir = new File(targetExternalDir, contentDirName);
                    // mkdirs returns false when the directory already exists, so an existing
                    // directory, such as one holding an incomplete download, is taken as it is.
                    if (contentDir.mkdirs() || contentDir.isDirectory()) {
                        return contentDir;
                    }
                }
            }
        }
        // Reached when the external preference is off, no external dirs come back, none qualifies,
        // or the external folder cannot be made; Context.getDir creates this private directory if
        // absent.
        return ctx.getDir(Integer.toString(bookId), Context.MODE_PRIVATE);
    }

    /**
     * The cache entry is named by the bare book id, without the ".content" suffix used for the
     * content file.
     */
    public File getCacheFile(Context ctx) {
        File cacheDir = ctx.getCacheDir();
        return new File(cacheDir.getPath()+File.separator+Integer.toString(bookId));
    }

    /**
     * Locates the content through getContentDir, so it deletes whichever location that method
     * resolves at call time; both stored values are then reset to 0 and a "book_removed" intent
     * goes out through LocalBroadcastManager.
     */
    public void deleteContent(Context ctx) {
        AppUtils.deleteRecursively(getContentDir(ctx));
        AppUtils.deleteRecursively(getCacheFile(ctx));
        ProgressStore.getInstance().setDownloadProgress(bookId, 0);
        ProgressStore.getInstance().setState(bookId, 0);
        Intent intent = new Intent("book_removed");
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the book id alone, so instances with different titles or URLs still compare
        // equal.
        if (o instanceof Book) {
            Book b = (Book) o;
            return bookId == b.bookId;
        }
        return false;
    }

    public long getM4bFileSize() {
        return m4bFileSize;
    }

    /**
     * Binary megabytes: 5,242,880 bytes / 1024 / 1024 = 5.0.
     */
    public double getM4bFileSizeMb() {
        return (double) m4bFileSize / 1024 / 1024;
    }

    /**
     * Reads the local timestamp ProgressStore keeps for this id; the Book itself stores no
     * position.
     */
    public long getSavedPosition() {
        return ProgressStore.getInstance().getLocalTimestamp(bookId);
    }

    @Override
    public int hashCode() {
        // Hashes only bookId, matching equals, and folds the high 16 bits into the low ones: id
        // 65537 (0x10001) gives 0x10001 ^ 0x1 = 65536.
        return bookId ^ (bookId >>> 16);
    }
}

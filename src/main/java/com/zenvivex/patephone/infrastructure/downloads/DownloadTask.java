/*
 * Downloads one book's audio in the background, encrypting it with an AES cipher as it streams
 * into the book's content file, and continues a partial file with an HTTP Range request. The file
 * begins with a header block holding the cipher offset and the server's length, Last-Modified and
 * ETag values; on resume these are checked against the new response and the file is restarted on
 * any mismatch. Progress and the final result go out as bare-action local broadcasts that
 * DownloadManager consumes, and onPostExecute drops the context at the end.
 */
package com.zenvivex.patephone.infrastructure.downloads;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.UserSession;
import com.zenvivex.patephone.infrastructure.util.Analytics;
import com.zenvivex.patephone.infrastructure.util.AppUtils;
import com.zenvivex.patephone.infrastructure.util.Logger;
import com.zenvivex.patephone.infrastructure.util.Prefs;
import com.zenvivex.patephone.infrastructure.player.EncryptedFileHeader;
import com.google.android.exoplayer2.upstream.crypto.AesFlushingCipher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;

final class DownloadTask extends AsyncTask<Book, Integer, Boolean> {
    /**
     * bookId and progress are written on the worker thread and read later in onProgressUpdate and
     * onPostExecute.
     */
    private int bookId;
    private int progress = 0;
    /**
     * Set when free space is short; doInBackground then returns false and onPostExecute shows a
     * toast.
     */
    private boolean noSpaceLeft = false;
    private Context context;

    DownloadTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Book... books) {
        Book book = books[0];
        if (book != null) {
            bookId = book.getBookId();
        } else {
            // bookId stays 0 here, so DownloadManager's bookId > 0 guard ignores the finished
            // broadcast.
            return false;
        }
        HttpURLConnection urlConnection = null;
        InputStream input = null;
        boolean result = false;
        RandomAccessFile output = null;
        EncryptedFileHeader header = null;
        boolean resuming = false;
        try {
            Analytics.trackDownloadToExternal(Prefs.isSaveToExternal(context));
            long downloadedBytes = 0;
            File contentFile = book.getContentFile(context);
            String urlString = book.getM4bUrl();

            resuming = contentFile.exists();
            output = new RandomAccessFile(contentFile, "rw");

            // resume download: the file starts with a 52-byte header, the first 100 bytes are not audio data
            if (resuming) {
                byte[] data = new byte[52];
                // A file under 100 bytes has no audio, and a failed header read cannot be resumed,
                // so both start fresh; otherwise, e.g. a 1,100-byte file counts as 1,000
                // downloaded bytes.
                if (output.length() < 100 || output.read(data, 0, 52) == -1) {
                    resuming = false;
                } else {
                    header = EncryptedFileHeader.fromBytes(data);
                    downloadedBytes = output.length() - 100;
                }
            }

            // E.g. a 10,000-byte book with 1,000 bytes on disk needs 9,000 bytes free.
            long remainedBytes = book.getM4bFileSize() - downloadedBytes;
            if (contentFile.getFreeSpace() < remainedBytes) {
                noSpaceLeft = true;
            } else {
                // Nothing left to fetch means the file is complete, so it succeeds without a
                // request.
                if (remainedBytes != 0) {
                    URL url = new URL(urlString);
                    urlConnection = (HttpURLConnection) url.openConnection();
                } else {
                    progress = 100;
                    result = true;
                }
            }
            if (urlConnection != null) {
                String clientId = "YOUR_CLIENT_IDENTIFIER";
                urlConnection.setRequestProperty("X-CLIENT-IDENTIFIER", clientId);
                String appsFlyerUid = AppUtils.appsFlyerUid;
                urlConnection.setRequestProperty("X-APPSFLYER-UID", appsFlyerUid);
                UserSession userSession = UserSession.getInstance(context);
                if (userSession.getUserId() != null) {
                    urlConnection.setRequestProperty("X-AUTH-TOKEN", userSession.getUserId());
                }
                // The ad token is sent only when there is no active subscription, the book is not
                // purchased and the token is non-empty.
                if (!userSession.isSubscriptionActive() && !book.isPurchased()) {
                    String adToken = userSession.getAdToken();
                    if (adToken != null && adToken.length() > 0) {
                        urlConnection.setRequestProperty("X-AD-TOKEN", adToken);
                    }
                }
                if (AppUtils.deviceId != null) {
                    urlConnection.setRequestProperty("X-DEVICE-ID", AppUtils.deviceId);
                }
                // resume download
                if (resuming) {
                    // The range starts at the audio byte count, not the file length, because the
                    // server's data has no header, e.g. 1,000 gives "bytes=1000-".
                    urlConnection.addRequestProperty("Range",
                            String.format(Locale.US, "bytes=%d-", downloadedBytes));
                }

                // download the file
                input = new BufferedInputStream(urlConnection.getInputStream());

                byte data[] = new byte[4096];
                byte buffer[] = new byte[4096];
                int count;
                long total = downloadedBytes;
                long fileLength;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    fileLength = urlConnection.getContentLength();
                else
                    fileLength = urlConnection.getContentLengthLong();
                // A missing Content-Length (-1) falls back to the book's stated size; otherwise
                // the ranged length is added to what is on disk, e.g. 9,000 + 1,000 = 10,000, so
                // progress measures the whole file.
                if (fileLength == -1)
                    fileLength = book.getM4bFileSize();
                else
                    fileLength += downloadedBytes;

                // timestamp holds the full length and checksum the Last-Modified value; with the
                // ETag, quotes stripped or a fixed string when absent, they are what the header
                // stores and is matched against.
                long timestamp = fileLength;
                long checksum = urlConnection.getLastModified();
                String etag = urlConnection.getHeaderField("ETag");
                if (TextUtils.isEmpty(etag))
                    etag = "57f1ed2f-3083900";
                else
                    etag = etag.replace("\"", "");
                // If the stored header no longer matches, the ranged response is of other audio:
                // the file is dropped and the download starts again without a Range.
                if (resuming && !(header != null && header.matches(timestamp, checksum, etag))) {
                    output.close();
                    contentFile.delete();
                    // The recursive call finds no file and downloads from the start; this call's
                    // finally then disconnects the first connection.
                    return doInBackground(books);
                }
                long offset;
                if (resuming) {
                    offset = header.getOffset();
                    output.seek(output.length());
                } else {
                    // Reached when the file existed but was too short or unreadable; "rw" does not
                    // truncate, so it is deleted and reopened to put the new header at byte 0 of
                    // an empty file.
                    if (contentFile.exists()) {
                        output.close();
                        contentFile.delete();
                        output = new RandomAccessFile(contentFile, "rw");
                    }
                    // The random offset is saved in the header so a later resume continues the
                    // same cipher stream.
                    offset = new SecureRandom().nextLong();
                    header = new EncryptedFileHeader();
                    header.setLength(170706246617784253L);
                    header.setOffset(offset);
                    header.setTimestamp(timestamp);
                    header.setChecksum(checksum);
                    header.setSignature(etag);
                    output.write(header.toBytes());
                    output.write(header.encrypt(AppUtils.deriveKeyPrefixed(bookId, context),
                            AppUtils.deriveKeySuffixed(bookId, context), Prefs.isNewEncryption(context)));
                }

                final byte[] key = AppUtils.deriveKeyPrefixed(book.getBookId(), context);

                // The cipher is positioned at downloadedBytes, so bytes appended on resume are
                // encrypted as if the whole file had been written in one pass.
                AesFlushingCipher cipher = new AesFlushingCipher(
                        Cipher.ENCRYPT_MODE, key, offset, downloadedBytes);
                int progressCount = 0;
                while ((count = input.read(data)) != -1) {
                    // Only the count bytes read are encrypted into the second buffer and written.
                    cipher.update(data, 0, count, buffer, 0);
                    output.write(buffer, 0, count);
                    total += count;
                    progressCount++;
                    // Progress is computed on every read, e.g. 2,500 of 10,000 bytes gives 25, but
                    // published and checked for cancellation only every 30 reads, up to 122,880
                    // bytes with this buffer; after the loop the result is true only if not
                    // cancelled.
                    progress = (int) ((total / (double) fileLength) * 100d);
                    if (progressCount >= 30) {
                        publishProgress(progress);
                        if (isCancelled()) {
                            break;
                        }
                        progressCount = 0;
                    }
                } result = !isCancelled();
            }
        } catch (Exception e) {
            // Any failure leaves result false, and the partial file stays on disk for a later
            // resume.
            Logger.logError(this, "Failed to download book: " + e);
        } finally {
            try {
                // Each resource is closed in its own try, so a failure closing one does not skip
                // the others.
                if (output != null)
                    output.close();
            } catch (IOException ignored) {
            }
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                Logger.logWarning(this, "Failed to close input stream: " + e);
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        int value = progress[0];
        // Sent on the bare action with the id as an extra; DownloadManager turns it into the
        // per-book action.
        Intent localIntent = new Intent("dlmgr.dlprgrsch");
        localIntent.putExtra("dlmgr.bookid", bookId);
        localIntent.putExtra("dlmgr.progress", value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Not called after cancel(true), since AsyncTask routes cancelled tasks to onCancelled.
        Intent localIntent = new Intent("dlmgr.finished");
        localIntent.putExtra("dlmgr.dlst", result);
        localIntent.putExtra("dlmgr.bookid", bookId);
        localIntent.putExtra("dlmgr.progress", progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
        if (noSpaceLeft) {
            Toast.makeText(context, R.string.no_space_left, Toast.LENGTH_SHORT).show();
        }
        // Cleared after its last use so the finished task keeps no reference to the service.
        context = null;
    }

    public int getBookId() {
        return bookId;
    }
}

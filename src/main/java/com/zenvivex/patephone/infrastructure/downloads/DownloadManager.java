/*
 * Runs book downloads as a started foreground service: a start command with action
 * "dlmgr.download" and a serialized book either starts a DownloadTask or, if one is already
 * running for that book, cancels it. Tasks report back through local broadcasts, which the inner
 * receiver turns into ProgressStore updates, a cache entry on success, and per-book broadcasts.
 * Two SparseArrays keyed by book id track running tasks and their books and are changed together.
 * A Wi-Fi lock and the foreground notification are held while any task is active, and the service
 * stops itself once the last task finishes or is cancelled.
 */
package com.zenvivex.patephone.infrastructure.downloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.cache.LocalBookCache;
import com.zenvivex.patephone.infrastructure.storage.ProgressStore;
import com.zenvivex.patephone.ui.MainActivity;

public class DownloadManager extends Service {
    private WifiManager.WifiLock wifiLock;
    /**
     * Tasks and their books share the same book id keys; every put and remove touches both arrays,
     * so a lookup in one matches the other.
     */
    private SparseArray<DownloadTask> activeTasks;
    private SparseArray<Book> pendingBooks;

    /**
     * Per-book action for the finished result, e.g. book 42 gives "dlmgr.finished42"; the
     * receiver's filter matches only the bare action exactly, so these rebroadcasts never loop
     * back into it.
     */
    public static String finishedAction(int bookId) {
        return "dlmgr.finished" + Integer.toString(bookId);
    }

    /**
     * Per-book progress action, built the same way as finishedAction, so it also never reaches
     * this service's own receiver.
     */
    public static String progressAction(int bookId) {
        return "dlmgr.dlprgrsch" + Integer.toString(bookId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Service.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "pf_download_lock");
        // Reference counting is on, but acquireWifiLock only acquires when the lock is not held,
        // so it carries at most one count and a single release frees it.
        wifiLock.setReferenceCounted(true);
        activeTasks = new SparseArray<>();
        pendingBooks = new SparseArray<>();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dlmgr.finished");
        intentFilter.addAction("dlmgr.dlprgrsch");
        intentFilter.addAction("dlmgr.cancel");
        // Hears the bare actions sent by DownloadTask plus "dlmgr.cancel"; it must stay registered
        // until onDestroy, or finished reports would be lost and the service would never stop.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, intentFilter);
        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Create the channel for the notification
            if (notificationManager != null) {
                String channelName = getString(R.string.app_name);
                String channelDescription = getString(R.string.downloads_notifications_channel_description);
                NotificationChannel channel = new NotificationChannel("downloads_channel",
                        channelName, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(channelDescription);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setShowBadge(false);
                // A null sound, with lights and vibration off, keeps the repeated download
                // notification silent.
                channel.setSound(null, null);
                // Set the Notification Channel for the Notification Manager.
                notificationManager.createNotificationChannel(channel);
            }

        }
    }

    @Override
    public void onDestroy() {
        releaseWifiLock();
        stopForeground(true);
        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Delete the channel for the notification
            if (notificationManager != null) {
                // The channel is deleted on every destroy and created again in the next onCreate.
                notificationManager.deleteNotificationChannel("downloads_channel");
            }
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    private void acquireWifiLock() {
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    private void releaseWifiLock() {
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private void showForegroundNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                "downloads_channel");
        builder.setSmallIcon(R.drawable.ic_stat_icon);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.downloading));
        builder.setContentIntent(contentIntent);
        // Called on each new download after the task is stored, so the number includes it; reusing
        // id 3 in startForeground replaces the earlier notification rather than adding one.
        builder.setNumber(activeTasks.size());
        builder.setSound(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setCategory(Notification.CATEGORY_SERVICE);
        }
        startForeground(3, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the sticky service; there is no book to
        // act on, so it asks not to be restarted again.
        if (intent == null)
            return START_NOT_STICKY;

        Book book = (Book) intent.getSerializableExtra("dlmgr.book");
        if (book != null) {
            int bookId = book.getBookId();
            // A second download request for a book already in progress acts as a toggle and
            // cancels it; if that was the last task the service has already stopped itself, so it
            // returns START_NOT_STICKY.
            if ("dlmgr.download".equals(intent.getAction())) {
                DownloadTask task = activeTasks.get(bookId);
                if (task == null) {
                    startDownload(book);
                } else if (!task.isCancelled() && cancelTask(task)) {
                    return START_NOT_STICKY;
                }
            }
        }

        // Any other intent, including one without a book or with another action, keeps the service
        // sticky.
        return START_STICKY;
    }

    private void startDownload(Book book) {
        DownloadTask task = new DownloadTask(this);
        int bookId = book.getBookId();
        activeTasks.put(bookId, task);
        pendingBooks.put(bookId, book);
        showForegroundNotification();
        acquireWifiLock();
        // State 1 is written before the task runs, so it is in place before any progress
        // broadcast.
        ProgressStore.getInstance().setState(bookId, 1);
        // The thread pool executor lets several books download at once instead of queueing on
        // AsyncTask's serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, book);
    }

    private boolean cancelTask(DownloadTask task) {
        // The id is found by reverse lookup because callers pass only the task.
        int bookId = activeTasks.keyAt(activeTasks.indexOfValue(task));
        // cancel(true) interrupts the worker, and AsyncTask then calls onCancelled instead of
        // onPostExecute, so no finished broadcast follows and all cleanup happens here.
        task.cancel(true);
        activeTasks.remove(bookId);
        pendingBooks.remove(bookId);
        // State 3 is the same value the finished handler writes after a failure that had progress.
        ProgressStore.getInstance().setState(bookId, 3);
        if (activeTasks.size() == 0) {
            releaseWifiLock();
            stopForeground(true);
            stopSelf();
            return true;
        }

        return false;
    }

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("dlmgr.finished".equals(action)) {
                // A missing id reads as 0 and is ignored by the guard, which also covers a task
                // whose book was null.
                int bookId = intent.getIntExtra("dlmgr.bookid", 0);
                if (bookId > 0) {
                    boolean result = intent.getBooleanExtra("dlmgr.dlst", false);
                    int progress = intent.getIntExtra("dlmgr.progress", 0);
                    Book book = pendingBooks.get(bookId);
                    // Both entries are removed before the outcome is handled, so the size check
                    // below no longer counts this task.
                    activeTasks.remove(bookId);
                    pendingBooks.remove(bookId);

                    if (result) {
                        ProgressStore.getInstance().setState(bookId, 2);
                        LocalBookCache.getInstance().addBook(book, DownloadManager.this, null);
                    } else {
                        // A failure keeps state 3 when any progress was made, e.g. a drop at 40%,
                        // and state 0 when progress stayed at 0.
                        ProgressStore.getInstance().setState(bookId,
                                progress > 0 ? 3 : 0);
                    }

                    Intent localIntent = new Intent(finishedAction(bookId));
                    localIntent.putExtra("dlmgr.dlst", result);
                    localIntent.putExtra("dlmgr.progress", progress);
                    LocalBroadcastManager.getInstance(DownloadManager.this).sendBroadcast(localIntent);
                    // A general "dlmgr.reload" follows every finished download, whatever its
                    // outcome.
                    localIntent = new Intent("dlmgr.reload");
                    LocalBroadcastManager.getInstance(DownloadManager.this).sendBroadcast(localIntent);
                    if (activeTasks.size() == 0) {
                        releaseWifiLock();
                        stopForeground(true);
                        stopSelf();
                    }
                }
            } else if ("dlmgr.dlprgrsch".equals(action)) {
                int bookId = intent.getIntExtra("dlmgr.bookid", 0);
                if (bookId > 0) {
                    int progress = intent.getIntExtra("dlmgr.progress", 0);
                    // Progress is stored before the rebroadcast, so a listener reading
                    // ProgressStore on the broadcast sees the new value.
                    ProgressStore.getInstance().setDownloadProgress(bookId, progress);
                    Intent localIntent = new Intent(progressAction(bookId));
                    localIntent.putExtra("dlmgr.progress", progress);
                    LocalBroadcastManager.getInstance(DownloadManager.this).sendBroadcast(localIntent);
                }
            } else if ("dlmgr.cancel".equals(action)) {
                int bookId = intent.getIntExtra("dlmgr.bookid", 0);
                if (bookId > 0) {
                    DownloadTask task = activeTasks.get(bookId);
                    if (task != null) {
                        // Cancelling through a broadcast may also stop the service when this was
                        // the last task.
                        cancelTask(task);
                    }
                }
            }
        }
    };
}

package com.zenvivex.patephone.infrastructure.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.Subscription;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Process-wide values and small helpers shared by the app's parts.
 */
public final class AppUtils {
    /**
     * A fixed charset keeps hashes and derived keys independent of the device default.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Random random = new Random();

    public static String appsFlyerUid;
    public static String userAgent;
    public static String deviceId;
    /**
     * When set, isNetworkAvailable uses it instead of looking one up.
     */
    public static ConnectivityManager connectivityManager;
    /**
     * When the account-inconsistency feedback form was last offered, in ms.
     */
    public static long lastCheckTime;
    /**
     * Set while the user is sent to the purchase flow from the player.
     */
    public static boolean loggedIn;

    private AppUtils() {
    }

    public static void updateUserAgent() {
        // Built from Build.VERSION.RELEASE and Build.MODEL, which do not change while the process
        // runs.
        userAgent = "Patephone (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * With notifyUser and a context, a missing connection is also told to the user.
     */
    public static boolean isNetworkAvailable(boolean notifyUser, Context context) {
        ConnectivityManager manager = connectivityManager;
        if (manager == null && context != null) {
            manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // No manager or no active network counts as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        boolean available = info != null && info.isConnected();
        if (!available && notifyUser && context != null) {
            Toast.makeText(context, R.string.no_network_connection, Toast.LENGTH_LONG).show();
        }
        return available;
    }

    public static boolean isExternalStorageMounted(File dir) {
        return dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir));
    }

    public static void deleteRecursively(File file) {
        // listFiles gives null for a plain file or a listing error; both are treated as having no
        // children.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Children go first because File.delete removes only empty directories. A failed delete is
        // ignored.
        file.delete();
    }

    public static AppCompatActivity findActivity(View view) {
        Context context = view.getContext();
        // Unwraps ContextWrapper layers, such as a theme wrapper around the activity. Gives null
        // when no AppCompatActivity is found.
        while (context instanceof ContextWrapper) {
            if (context instanceof AppCompatActivity) {
                return (AppCompatActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for");
    }

    public static <T> T firstElement(List<T> list) {
        // Null for an empty list; a null list throws.
        return list.isEmpty() ? null : list.get(0);
    }

    public static <T> T lastElement(List<T> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public static Object randomElement(List<?> list) {
        return list.isEmpty() ? null : list.get(random.nextInt(list.size()));
    }

    /**
     * Keeps the first copy of each book, in order.
     */
    public static void removeDuplicates(List<Book> books) {
        // Duplicates follow Book.equals and hashCode. The LinkedHashSet keeps first-seen order.
        List<Book> unique = new java.util.ArrayList<>(new LinkedHashSet<>(books));
        books.clear();
        books.addAll(unique);
    }

    /**
     * Latest saved first; the sort is stable, so books without a saved time keep their order.
     */
    public static void sortByDateDesc(List<Book> books) {
        // Compares b to a for descending getSavedPosition. Long.compare avoids the overflow of
        // subtracting.
        Collections.sort(books, (a, b) -> Long.compare(b.getSavedPosition(), a.getSavedPosition()));
    }

    /**
     * AES key of a downloaded book, the same at download and at playback.
     */
    public static byte[] deriveKeyPrefixed(int bookId, Context context) {
        // The first 16 bytes of SHA-256 over the package name followed by the decimal id; for id
        // 42 the text ends in "42". Changing the input or the length stops earlier downloads from
        // decrypting.
        return Arrays.copyOf(sha256((context.getPackageName() + bookId).getBytes(UTF_8)), 16);
    }

    /**
     * IV of a downloaded book's header control, the same at download and at playback.
     */
    public static byte[] deriveKeySuffixed(int bookId, Context context) {
        // The same as deriveKeyPrefixed but with the id first, so key and IV differ for the same
        // book.
        return Arrays.copyOf(sha256((bookId + context.getPackageName()).getBytes(UTF_8)), 16);
    }

    public static byte[] sha1(String text) {
        return digest("SHA-1", text.getBytes(UTF_8));
    }

    public static byte[] sha256(byte[] data) {
        return digest("SHA-256", data);
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1 and SHA-256, so this is not expected to
            // throw.
            throw new IllegalStateException(e);
        }
    }

    /**
     * "m:ss" or "h:mm:ss"; a negative value gets a leading minus.
     */
    public static String formatDuration(int seconds) {
        // 3725 gives "1:02:05", 125 gives "2:05" and -65 gives "-1:05".
        String sign = seconds < 0 ? "-" : "";
        int value = Math.abs(seconds);
        int hours = value / 3600;
        int minutes = value / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, minutes, value % 60);
        }
        return String.format(Locale.US, "%s%d:%02d", sign, minutes, value % 60);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // Returns the drawable's own bitmap, not a copy.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // At least 1 px, because getIntrinsicWidth is -1 when a drawable has no size and
        // createBitmap rejects sizes below 1.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Grid columns for tablets: more in landscape.
     */
    public static int getColumnCount(Configuration configuration) {
        // Only orientation is read: 3 columns in landscape, 2 otherwise, including undefined.
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
    }

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Starts the purchase of the subscription the server offers.
     */
    public static void buySubscription(AppCompatActivity activity, String source) {
        Subscription subscription = BillingManager.getInstance().getActiveProduct();
        // With no product from the server yet, the user is told and no purchase starts.
        if (subscription == null) {
            Toast.makeText(activity, R.string.failed_to_purchase_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        Analytics.trackBuySubscription(source, subscription);
        BillingManager.getInstance().launchPurchase(subscription.getSku(), "subs", activity);
    }
}

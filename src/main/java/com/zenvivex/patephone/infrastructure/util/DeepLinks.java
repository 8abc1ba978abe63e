/*
 * Turns link payloads into navigation inside the app, or into views handled by other apps.
 * openDeepLink sends any payload starting with http to an outside ACTION_VIEW intent. Otherwise it
 * splits the payload on slashes into a type, a value and an optional session, and for each known
 * type it either authenticates a site user or replaces the main container with the matching screen
 * on the back stack. It returns true only when it acted on the link. isAppScheme and parseRoute
 * help recognise the app's own scheme and extract the path of a route link.
 */
package com.zenvivex.patephone.infrastructure.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.FragmentTransaction;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.billing.AdsManager;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.BookCollection;
import com.zenvivex.patephone.infrastructure.model.Genre;
import com.zenvivex.patephone.infrastructure.model.UserSession;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.author.AuthorLoadingFragment;
import com.zenvivex.patephone.ui.book.BookFragment;
import com.zenvivex.patephone.ui.catalog.GenreFragment;
import com.zenvivex.patephone.ui.collection.CollectionFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeepLinks {

    /**
     * The scheme is compared with the app_scheme string resource; a null or empty scheme gives
     * false without reading the resource.
     */
    public static boolean isAppScheme(String scheme, Context context) {
        Logger.logDebug(DeepLinks.class, "Scheme: " + scheme);

        return !TextUtils.isEmpty(scheme) && context.getString(R.string.app_scheme).equals(scheme);
    }

    /**
     * This is the same as openDeepLink with a null session, so a book or author screen gets a
     * session only when the payload carries a third segment.
     */
    public static boolean handleDeepLink(String payload, androidx.appcompat.app.AppCompatActivity activity) {
        return openDeepLink(payload, activity, null);
    }

    /**
     * This returns false for an unresolvable http link, fewer than two segments, an empty type or
     * value, an unknown type, or an id that is not a number.
     */
    public static boolean openDeepLink(String payload, androidx.appcompat.app.AppCompatActivity activity, String session) {
        Intent intent;

        if (payload.startsWith("http")) {
            // Regular http link
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payload));

                // The activity is started only when some app can handle the intent, which avoids
                // ActivityNotFoundException; when none can, the result is false.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                    return true;
                }
            } catch (Exception e) {
                // Ignore
            }

            return false;
        }

        // The parts are copied into an ArrayList because the list from Arrays.asList cannot
        // shrink, and the auth/route branch removes an element.
        List<String> parts = new ArrayList<>(Arrays.asList(payload.split("/")));

        if (parts.size() > 1) {
            String type = parts.get(0).trim();
            String value = parts.get(1).trim();

            if (type.length() > 0 && value.length() > 0) {

                // For auth or route followed by at least two more segments, the leading segment is
                // dropped and type and value are read again from the rest through AppUtils; no
                // session is read from the payload in that case. For any other payload with three
                // or more segments, the third becomes the session, so book/42/abc opens book 42
                // with session abc, and later segments are ignored.
                if (("auth".equals(type) || "route".equals(type))
                        && parts.size() > 2) {
                    parts.remove(0);

                    type = AppUtils.firstElement(parts);
                    value = AppUtils.lastElement(parts);
                } else if (parts.size() > 2) {
                    session = parts.get(2).trim();
                }

                // The value is passed to UserSession as the site token, and the method reports
                // true as soon as that call returns.
                if ("siteToken".equals(type)) {
                    UserSession.getInstance(activity).authenticateSiteUser(value, null, activity);

                    return true;
                } else if ("book".equals(type) && isId(value)) {
                    Book book = Book.create(Integer.parseInt(value), session);
                    BookFragment bookFragment = BookFragment.newInstance(book);

                    // Each screen replaces the container and is added to the back stack, so Back
                    // returns to the screen that was showing before.
                    activity.getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, bookFragment)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack(null)
                            .commit();

                    // An interstitial ad follows the book screen only when the user has no active
                    // subscription.
                    if (!UserSession.getInstance(activity).isSubscriptionActive()) {
                        AdsManager.getInstance().showInterstitial();
                    }

                    return true;
                } else if ("genre".equals(type) && isId(value)) {
                    Genre genre = Genre.create(Integer.parseInt(value));
                    GenreFragment genreFragment = GenreFragment.newInstance(genre);

                    activity.getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, genreFragment)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack(null)
                            .commit();

                    return true;
                } else if ("collection".equals(type) && isId(value)) {
                    BookCollection collection = BookCollection.create(Integer.parseInt(value), null);
                    CollectionFragment collectionFragment = CollectionFragment.newInstance(collection);

                    activity.getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, collectionFragment)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack(null)
                            .commit();

                    return true;
                } else if (("author".equals(type) || "reader".equals(type)) && isId(value)) {
                    AuthorLoadingFragment authorFragment = AuthorLoadingFragment.newInstance(Integer.parseInt(value), session);

                    activity.getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, authorFragment)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack(null)
                            .commit();

                    return true;
                } else if ("url".equals(type)) {
                    try {
                        // Everything after the first occurrence of url/ is kept, so a full address
                        // keeps its own slashes, which the split above would otherwise have cut.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payload.substring(payload.indexOf(type + "/") + type.length() + 1)));

                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(intent);

                            return true;
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                } else if ("screen".equals(type) && "profile".equals(value)
                        && activity != null) {

                    ((MainActivity) activity).openProfile();
                    return true;
                }
            }
        }

        return false;
    }

    /** Whether a link's id segment is a number, as the book, genre, collection and author screens take. */
    private static boolean isId(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * For a link whose host is route, this returns the path without leading or trailing slashes,
     * so /book/42/ gives book/42. A null link, any other host, or an empty or slash-only path
     * gives null.
     */
    public static String parseRoute(Uri link) {
        if (link != null && "route".equals(link.getHost())) {
            String route = link.getPath();

            if (route != null) {
                route = TextHelper.trimChars(route, "/");

                if (route.length() > 0) {
                    return route;
                }
            }
        }

        return null;
    }
}

/*
 * Exercises the book screen through MainActivity, opening books from the editors' choice feed or
 * through app links delivered to the running activity with controller.newIntent. The tests check
 * the details, the paging of similar books and the divider placement. They also cover the
 * favourite, share, download and play actions, the routing of each link kind, and what happens on
 * a failed favourite removal, a subscription change, a missing description or an unknown book.
 * Effects are checked in the test server's request log and in each server-side user's playlists.
 * start() must run first in every test, because openLink and openBook use the controller field it
 * sets. Tests that change server state (failStatus, a book's description) restore it in finally.
 */
package com.zenvivex.patephone.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import apiserver.ApiServer;

import com.zenvivex.patephone.Idle;
import com.zenvivex.patephone.R;
import com.zenvivex.patephone.TestPatephoneApplication;
import com.zenvivex.patephone.Ui;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.api.ApiService;
import com.zenvivex.patephone.infrastructure.cache.FavoritesCache;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.UserSession;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.author.AuthorLoadingFragment;
import com.zenvivex.patephone.ui.catalog.GenreFragment;
import com.zenvivex.patephone.ui.collection.CollectionFragment;
import com.zenvivex.patephone.ui.feed.FeedFragment;
import com.zenvivex.patephone.ui.player.PlayerFragment;
import com.zenvivex.patephone.ui.profile.ProfileSettingsFragment;
import com.zenvivex.patephone.ui.widgets.LoadingIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The book screen, opened from the home feed or a link, and the links MainActivity takes in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp")
public class BookScreenTest {
    /**
     * Talks to the same test server as the app, so each test can fetch the data it expects to see.
     */
    private final ApiService api = ApiClient.getInstance().getApi();
    /**
     * Set by start(); openLink needs it to hand new intents to the activity already running.
     */
    private ActivityController<MainActivity> controller;

    @Test
    public void bookTappedInFeedShowsDetailsAndSimilarBooksAndIsRecordedInHistory() throws Exception {
        MainActivity activity = start();
        // Clearing the user id makes the history write below depend on the app creating an account
        // first.
        UserSession.getInstance(activity).setUserId(null, activity); // no account yet: history makes one
        View root = activity.getWindow().getDecorView();
        // The first editors' choice book is the one tapped in the feed.
        Book book = api.getEditorsChoiceBooks(0).execute().body().getBooks().get(0);
        Idle.until(() -> Ui.texts(root, R.id.book_title).contains(book.getTitle()));

        Ui.row(root, R.id.book_title, book.getTitle()).performClick();
        // Waits until both the screen is a BookFragment and its description is visible, which
        // means the book's details have loaded.
        Idle.until(() -> Ui.screen(activity) instanceof BookFragment && shown(activity, R.id.description));
        View screen = Ui.screen(activity).getView();
        assertEquals(book.getTitle(), activity.getSupportActionBar().getTitle().toString());
        assertEquals(book.getTitle(), Ui.text(screen, R.id.book_title));
        assertEquals(book.getAuthorNames(activity), Ui.text(screen, R.id.author));
        assertEquals(activity.getString(R.string.readers_format, book.getReaderLinks(false, activity)),
                Ui.text(screen, R.id.readers));
        // Only the whole-hours prefix is compared, using integer division; for example, 5400 s
        // gives 1, and the remaining 30 minutes are left to the rest of the text.
        assertTrue(Ui.text(screen, R.id.duration).startsWith(
                activity.getResources().getQuantityString(R.plurals.hours, book.getDuration() / 3600,
                        book.getDuration() / 3600)));
        assertEquals(book.getPlainDescription().trim(), Ui.text(screen, R.id.description));
        // Checks that the cover was requested in the card_1242 size for this book's id.
        Idle.until(() -> Ui.requested("/images/book/" + book.getBookId() + "/card_1242.png"));

        List<String> similar = new ArrayList<>(); // two pages of them
        for (int page = 0; page < 2; page++) {
            api.getBookRecommendations(book.getBookId(), page).execute().body().getBooks()
                    .forEach(similarBook -> similar.add(similarBook.getTitle()));
        }
        // This fails early if the two pages no longer hold more than twenty similar books.
        assertTrue(similar.size() > 20);
        RecyclerView list = screen.findViewById(R.id.recycle_view);
        // The expected count has one more row than the similar books, for the row ahead of them.
        Ui.pagedToEnd(list, 1 + similar.size());
        List<String> rows = Ui.rowTexts(list, R.id.book_title); // the book's own title, then similar books
        assertEquals(similar, rows.subList(1, rows.size()));
        // Reads the private divider drawable of the first decoration; drawing the list into a
        // bitmap-backed canvas runs the decoration, so the bounds below are those of the last
        // divider drawn.
        Drawable divider = ReflectionHelpers.getField(list.getItemDecorationAt(0), "divider");
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals(last.getTop(), divider.getBounds().bottom); // in the gap above the row, not over it
        // Together with the line above, this says the divider fills exactly the gap between the
        // last two rows.
        assertEquals(list.getChildAt(list.getChildCount() - 2).getBottom(), divider.getBounds().top);

        Ui.row(screen, R.id.book_title, similar.get(0)).performClick(); // a similar book, then Back
        // Waits for a view other than the saved one, so the similar book's screen has really
        // replaced this one.
        Idle.until(() -> Ui.screen(activity).getView() != screen && shown(activity, R.id.description));
        Ui.back(activity);
        View again = Ui.screen(activity).getView();
        Idle.until(() -> Ui.texts(again, R.id.book_title).size() > 1);
        // After Back, the rebuilt list must show the same rows as before, second page included.
        assertEquals(rows, Ui.rowTexts(again.findViewById(R.id.recycle_view), R.id.book_title));

        // The user is null until the app has created the account, so both the user and the history
        // playlist are polled.
        Idle.until(() -> {
            ApiServer.User user = TestPatephoneApplication.server.user(UserSession.getInstance(activity).getUserId());
            return user != null && Ui.playlist(user, "history").contains(book.getBookId());
        });
    }

    @Test
    public void favouriteShareDownloadAndPlayReachTheStandIn() throws Exception {
        MainActivity activity = start();
        ApiServer.User user = Ui.newUser(activity);
        int bookId = 9;
        user.sales.add(bookId); // the server's record of this user's purchase of the book
        openBook(activity, bookId);

        MenuItem favourite = Ui.toolbar(activity).getMenu().findItem(R.id.action_favorite);
        // The first tap adds the book and the second removes it; each wait needs both the server's
        // playlist and the menu title to agree.
        Ui.menu(activity, R.id.action_favorite);
        Idle.until(() -> Ui.playlist(user, "favorites").contains(bookId)
                && activity.getString(R.string.remove_from_favorites).contentEquals(favourite.getTitle()));
        Ui.menu(activity, R.id.action_favorite);
        Idle.until(() -> !Ui.playlist(user, "favorites").contains(bookId)
                && activity.getString(R.string.add_to_favorites).contentEquals(favourite.getTitle()));

        Ui.menu(activity, R.id.action_share);
        // Share goes through a chooser, so the ACTION_SEND intent is the one wrapped in
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_link_format, bookId), share.getStringExtra(Intent.EXTRA_TEXT));

        LoadingIndicator indicator = Ui.find(Ui.toolbar(activity), LoadingIndicator.class);
        indicator.performClick();
        // The download intent carries the Book serialized under "dlmgr.book".
        Intent download = Ui.startedDownload(activity);
        assertEquals(bookId, ((Book) download.getSerializableExtra("dlmgr.book")).getBookId());
        assertEquals(activity.getString(R.string.book_downloading), indicator.getContentDescription());

        Ui.screen(activity).getView().findViewById(R.id.play).performClick();
        // The play click only queues a fragment transaction; running it lets the lookup by
        // PlayerFragment.TAG succeed.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(PlayerFragment.TAG) != null);
        // Playing records the book in the user's listened playlist on the server.
        Idle.until(() -> Ui.playlist(user, "listened").contains(bookId));
    }

    @Test
    public void eachKindOfLinkOpensItsScreen() throws Exception {
        MainActivity activity = start();
        openBook(activity, 7); // not a subscriber: an interstitial is asked for, the ad stand-in has none
        assertEquals("Clockwork Tide", activity.getSupportActionBar().getTitle().toString());
        openLink(activity, "genre/11");
        assertTrue(Ui.screen(activity) instanceof GenreFragment);
        openLink(activity, "collection/2");
        assertTrue(Ui.screen(activity) instanceof CollectionFragment);
        openLink(activity, "author/103/Mira Solenne");
        assertTrue(Ui.screen(activity) instanceof AuthorLoadingFragment);
        openLink(activity, "reader/204");
        assertTrue(Ui.screen(activity) instanceof AuthorLoadingFragment);
        openLink(activity, "screen/profile");
        assertTrue(Ui.screen(activity) instanceof ProfileSettingsFragment);

        // Registers a browser activity for https VIEW intents, so the url/ link has something to
        // resolve to and start.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        openLink(activity, "url/https://audiobook-site.example/about");
        assertEquals(Uri.parse("https://audiobook-site.example/about"), shadowOf(activity).getNextStartedActivity().getData());

        // nanoTime makes the token differ from any earlier sign-in on the same server.
        String siteToken = "site-" + System.nanoTime();
        openLink(activity, "siteToken/" + siteToken);
        // Waits until the session belongs to the server user holding this token.
        Idle.until(() -> signedInWith(activity, siteToken));
    }

    @Test
    public void creditsNameEachAuthorOnceAndLinkToTheAuthorScreen() throws Exception {
        MainActivity activity = start();
        openBook(activity, 4); // two authors and one reader
        TextView authors = Ui.screen(activity).getView().findViewById(R.id.author);
        assertEquals("Oskar Brandt, Jonah Pell", authors.getText().toString());

        Spanned text = (Spanned) authors.getText();
        // Spans come back in text order, so index 1 is the link on the second author's name.
        ClickableSpan second = text.getSpans(0, text.length(), ClickableSpan.class)[1];
        second.onClick(authors);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(Ui.screen(activity) instanceof AuthorLoadingFragment);
        Idle.until(() -> "Jonah Pell".contentEquals(activity.getSupportActionBar().getTitle()));
    }

    @Test
    public void favouriteStateFollowsTheAccountAndSurvivesAFailedRemoval() throws Exception {
        MainActivity activity = start();
        ApiServer.User user = Ui.newUser(activity);
        int bookId = 15;
        openBook(activity, bookId);
        MenuItem favourite = Ui.toolbar(activity).getMenu().findItem(R.id.action_favorite);
        Ui.menu(activity, R.id.action_favorite);
        Idle.until(() -> activity.getString(R.string.remove_from_favorites).contentEquals(favourite.getTitle()));

        // With failures on, the removal request fails, and the wait passes once FavoritesCache
        // holds the book again.
        TestPatephoneApplication.server.failStatus = 503;
        try {
            Ui.menu(activity, R.id.action_favorite);
            Idle.until(() -> FavoritesCache.getInstance().isFavorite(Book.create(bookId, null))); // put back
        } finally {
            TestPatephoneApplication.server.failStatus = 0;
        }
        // The menu and the server both still show the book as a favourite after the failed
        // removal.
        assertEquals(activity.getString(R.string.remove_from_favorites), favourite.getTitle().toString());
        assertTrue(Ui.playlist(user, "favorites").contains(bookId));

        String siteToken = "site-" + System.nanoTime();
        // The new site account has no favourites, so the same book must now offer "add".
        openLink(activity, "siteToken/" + siteToken); // another account, with no favourites
        Idle.until(() -> signedInWith(activity, siteToken));
        openBook(activity, bookId);
        MenuItem favouriteNow = Ui.toolbar(activity).getMenu().findItem(R.id.action_favorite);
        assertEquals(activity.getString(R.string.add_to_favorites), favouriteNow.getTitle().toString());
    }

    @Test
    public void downloadWithoutPurchaseOrSubscriptionStartsNothing() throws Exception {
        MainActivity activity = start();
        // Clearing the session drops any subscription, so the new user has neither a purchase nor
        // a subscription.
        UserSession.getInstance(activity).clearSession(activity); // no subscription left from before
        Ui.newUser(activity);
        openBook(activity, 10);
        LoadingIndicator indicator = Ui.find(Ui.toolbar(activity), LoadingIndicator.class);
        indicator.performClick();
        // Ui.settle lets any reaction to the click run before the test checks that no download
        // intent was started.
        Ui.settle();
        assertNull(Ui.startedDownloadOrNull(activity));
        // The indicator keeps its plain download label rather than switching to the downloading
        // one.
        assertEquals(activity.getString(R.string.action_download), indicator.getContentDescription());
    }

    @Test
    public void subscriptionChangeFetchesTheOpenBookAgain() throws Exception {
        MainActivity activity = start();
        openBook(activity, 11);
        List<Map<String, Object>> requests = TestPatephoneApplication.server.requests;
        int mark = requests.size();
        // The broadcast goes through LocalBroadcastManager with the action subs_state_changed.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("subs_state_changed"));
        // Only requests after the mark count, so the book's first load does not satisfy the wait.
        Idle.until(() -> requests.subList(mark, requests.size()).stream()
                .anyMatch(r -> "/client-api/books/11".equals(r.get("path"))));
    }

    @Test
    public void bookWithoutDescriptionShowsItsDetails() throws Exception {
        MainActivity activity = start();
        String title = api.getBook("16").execute().body().getBook().getTitle();
        // Reaches the server's private books map by reflection; the int key 16 is autoboxed to
        // match an Integer key.
        Object served = ((Map<?, ?>) ReflectionHelpers.getField(TestPatephoneApplication.server, "books")).get(16);
        String description = ReflectionHelpers.getField(served, "description");
        ReflectionHelpers.setField(served, "description", null); // the server has none for this book
        try {
            openBook(activity, 16);
        } finally {
            // Restored as soon as openBook returns, since openBook has already waited for the
            // details to be shown.
            ReflectionHelpers.setField(served, "description", description);
        }
        View screen = Ui.screen(activity).getView();
        assertEquals(title, Ui.text(screen, R.id.book_title));
        // With no description, the view is still shown, but its text is empty.
        assertEquals("", Ui.text(screen, R.id.description));
    }

    @Test
    public void unknownBookLinkTellsTheUserAndGoesBack() throws Exception {
        MainActivity activity = start();
        openLink(activity, "book/99999");
        // After the failed load the app returns to the feed and shows the failure toast.
        Idle.until(() -> Ui.screen(activity) instanceof FeedFragment);
        assertEquals(activity.getString(R.string.failed_to_load_book_data), ShadowToast.getTextOfLatestToast());
    }

    private MainActivity start() {
        // Builds and sets up a fresh MainActivity, and keeps its controller for openLink.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** A link in the app's own scheme, as the system hands it to the running MainActivity. */
    private void openLink(MainActivity activity, String route) {
        // newIntent hands the link to the running activity, and Ui.settle lets the screen change
        // it causes happen.
        controller.newIntent(Ui.link(route));
        Ui.settle(activity);
    }

    /** Opens the book by its link; done when the details are shown and the toolbar has its menu. */
    private void openBook(MainActivity activity, int bookId) throws InterruptedException {
        // May be null on the first open; it is kept so the wait below can tell the new book's menu
        // item from the one left by a previous book.
        MenuItem before = Ui.toolbar(activity).getMenu().findItem(R.id.action_favorite);
        openLink(activity, "book/" + bookId);
        Idle.until(() -> Ui.screen(activity) instanceof BookFragment && shown(activity, R.id.description)
                && Ui.toolbar(activity).getMenu().findItem(R.id.action_favorite) != null
                && Ui.toolbar(activity).getMenu().findItem(R.id.action_favorite) != before);
    }

    private static boolean shown(MainActivity activity, int id) {
        View view = Ui.screen(activity).getView();
        // isShown also needs every ancestor to be visible, so a view inside a hidden container
        // counts as not shown.
        return view != null && view.findViewById(id) != null && view.findViewById(id).isShown();
    }

    private static boolean signedInWith(MainActivity activity, String siteToken) {
        ApiServer.User user = TestPatephoneApplication.server.user(UserSession.getInstance(activity).getUserId());
        // Signed in means the server's user for the current session id holds this token, and the
        // session is marked as a site account.
        return user != null && siteToken.equals(user.externalToken) && UserSession.getInstance(activity).isSiteAccount();
    }
}

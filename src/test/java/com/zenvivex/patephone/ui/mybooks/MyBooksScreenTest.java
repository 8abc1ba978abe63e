/*
 * Robolectric tests of the My books screen, run inside MainActivity with a tall screen qualifier.
 * Each test calls start, which keeps the controller so that openBook can deliver new intents and
 * the tests can recreate the activity. It then sets up a new user on ApiServer whose sales and
 * playlists feed the four tabs. assertTabShows pages the ViewPager to a tab and waits for its
 * titles, type fills in the toolbar search, and remove drives the long-press dialog. Ui.playlist
 * reads the server's lists back to check what the app sent, and finally blocks reset the shared
 * server's failStatus and holds.
 */
package com.zenvivex.patephone.ui.mybooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import apiserver.ApiServer;

import com.zenvivex.patephone.Idle;
import com.zenvivex.patephone.R;
import com.zenvivex.patephone.TestPatephoneApplication;
import com.zenvivex.patephone.Ui;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.storage.ProgressStore;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.book.BookFragment;
import com.zenvivex.patephone.ui.widgets.LoadingIndicator;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * My books: the four tabs filled by the book screen's actions and the stand-in's data, the toolbar
 * filter, and Remove from a row's long press.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class MyBooksScreenTest {
    /**
     * Page indexes of the four tabs, in the order the pager holds them.
     */
    private static final int LISTENED = 0, DOWNLOADED = 1, FAVOURITES = 2, HISTORY = 3;
    /**
     * Set by start and used by openBook and recreate, so each test must call start first.
     */
    private ActivityController<MainActivity> controller;

    @Test
    public void tabsShowWhatTheUserDidThenRemoveFilterAndOpen() throws Exception {
        MainActivity activity = start();
        ApiServer.User user = Ui.newUser(activity);
        user.sales.add(21); // bought on the site, with progress kept on the server
        // Puts 600 s of progress for book 21 on the server. The Listened row's progress bar must
        // show it, and the local store must pick it up.
        user.progress.put(21, 600.0);
        user.sales.add(22);

        // The toolbar's loading indicator on book 22 starts a download, which the test runs to
        // completion so that the book lands in Downloaded.
        openBook(activity, 22);
        Ui.find(Ui.toolbar(activity), LoadingIndicator.class).performClick();
        Ui.runDownload(Ui.startedDownload(activity));
        // Marks book 25 as a favourite through the toolbar menu. The wait is on the server's
        // favorites list because the request is asynchronous.
        openBook(activity, 25);
        Ui.menu(activity, R.id.action_favorite);
        Idle.until(() -> Ui.playlist(user, "favorites").contains(25));
        // Pressing Play on book 24 adds it to the server's listened list.
        openBook(activity, 24);
        Ui.screen(activity).getView().findViewById(R.id.play).performClick();
        Idle.until(() -> Ui.playlist(user, "listened").contains(24));
        activity.onBackPressed(); // closes the player

        Ui.menu(activity, R.id.menu_my_books);
        // Listened shows 21, which has server progress, and 24, which was just played. Book 22 was
        // bought too but has no progress, so it stays out.
        assertTabShows(activity, LISTENED, "The Little Lantern", "Sea Songs");
        ProgressBar progress = Ui.tab(activity, LISTENED).getView().findViewById(R.id.play_progress);
        // The bar fills asynchronously. Waiting for both the value and the visibility avoids
        // reading it before the progress arrives.
        Idle.until(() -> progress.getProgress() == 600 && progress.getVisibility() == View.VISIBLE);
        // The server's progress was copied into the local ProgressStore.
        assertEquals(600, ProgressStore.getInstance().getPlayProgress(21));
        // Removing a book from Listened takes it off the server's listened list, and the wait
        // covers that request.
        remove(Ui.row(Ui.tab(activity, LISTENED).getView(), R.id.book_title, "Sea Songs"));
        Idle.until(() -> !Ui.playlist(user, "listened").contains(24));
        assertTabShows(activity, LISTENED, "The Little Lantern");

        assertTabShows(activity, DOWNLOADED, "Moon Bear and the Honey Thief");
        assertTabShows(activity, FAVOURITES, "Small Hours");
        // History lists the opened books newest first: 24, 25, then 22.
        assertTabShows(activity, HISTORY, "Sea Songs", "Small Hours", "Moon Bear and the Honey Thief");

        // Typing filters the current tab, so History keeps only the matching title and
        // search_result_label shows the number of matches.
        type(activity, "Sea");
        assertTabShows(activity, HISTORY, "Sea Songs");
        assertEquals(Collections.singletonList("1"), Ui.texts(Ui.tab(activity, HISTORY).getView(), R.id.search_result_label));

        // Tapping a row opens that book's screen. Pending transactions are run so the new fragment
        // is in place before the check.
        Ui.row(Ui.tab(activity, HISTORY).getView(), R.id.book_title, "Sea Songs").performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(Ui.screen(activity) instanceof BookFragment);
        assertEquals("Sea Songs", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void tabsKeepTheirSourceWhenRecreatedAndEveryTabFollowsTheQuery() throws Exception {
        MainActivity activity = start();
        ApiServer.User user = Ui.newUser(activity);
        // Playlists are set directly on the server before the screen opens, and the order of each
        // list is the order its tab must show. Book 28 is Money Without Fear and 27 is Meetings
        // That Work.
        user.playlists.put("listened", new CopyOnWriteArrayList<>(Arrays.asList(28, 27)));
        user.playlists.put("favorites", new CopyOnWriteArrayList<>(Collections.singletonList(26)));
        user.playlists.put("history", new CopyOnWriteArrayList<>(Arrays.asList(27, 26)));
        Ui.menu(activity, R.id.menu_my_books);
        assertTabShows(activity, FAVOURITES, "The Patient Manager");

        // Recreation rebuilds the pager's fragments, and each tab must still load from its own
        // list rather than a neighbour's.
        controller.recreate();
        MainActivity recreated = controller.get();
        assertTabShows(recreated, FAVOURITES, "The Patient Manager");
        assertTabShows(recreated, HISTORY, "Meetings That Work", "The Patient Manager");
        // Nothing was downloaded, so this tab has no rows.
        assertTabShows(recreated, DOWNLOADED);
        assertTabShows(recreated, LISTENED, "Money Without Fear", "Meetings That Work");

        // The query is typed while Listened is shown. History, visited afterwards, must already be
        // filtered.
        type(recreated, "Meetings");
        assertTabShows(recreated, LISTENED, "Meetings That Work");
        assertTabShows(recreated, HISTORY, "Meetings That Work"); // was away from the pager while typing

        controller.recreate(); // the query is kept too
        assertTabShows(controller.get(), LISTENED, "Meetings That Work");
        // Favourites holds only a book that doesn't match the query, so it shows no rows.
        assertTabShows(controller.get(), FAVOURITES);
    }

    @Test
    public void purchasesCannotBeRemovedAFailedRemovalPutsTheBookBackAndRemovingADownloadDeletesIt() throws Exception {
        MainActivity activity = start();
        ApiServer.User user = Ui.newUser(activity);
        // Book 29 is a purchase, 30 a favourite, and 23 is downloaded through the API before the
        // screen opens.
        user.sales.add(29);
        user.playlists.put("favorites", new CopyOnWriteArrayList<>(Collections.singletonList(30)));
        Book download = ApiClient.getInstance().getApi().getBook("23").execute().body().getBook();
        Ui.runDownload(Ui.download(download));
        Ui.menu(activity, R.id.menu_my_books);

        assertTabShows(activity, LISTENED, "The Morning Hour");
        // A long press on a purchased row opens no dialog, so the book cannot be removed.
        Ui.row(Ui.tab(activity, LISTENED).getView(), R.id.book_title, "The Morning Hour").performLongClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        assertTabShows(activity, FAVOURITES, "The Accidental Tourist Guide");
        // Every server request now fails with 503 until the finally block resets it.
        TestPatephoneApplication.server.failStatus = 503;
        try {
            // Kept so that the checks below read the same tab view after the row is removed.
            View favourites = Ui.tab(activity, FAVOURITES).getView();
            remove(Ui.row(Ui.tab(activity, FAVOURITES).getView(), R.id.book_title, "The Accidental Tourist Guide"));
            assertEquals(Collections.singletonList(activity.getString(R.string.empty_favorites)),
                    Ui.texts(favourites, R.id.state_message_label)); // taken off at once
            Idle.until(() -> Ui.texts(favourites, R.id.state_message_label).isEmpty()); // back when the server refuses
        } finally {
            TestPatephoneApplication.server.failStatus = 0;
        }
        assertTabShows(activity, FAVOURITES, "The Accidental Tourist Guide");
        // The server's list is unchanged, which is why the book came back.
        assertEquals(Collections.singletonList(30), Ui.playlist(user, "favorites"));

        assertTabShows(activity, DOWNLOADED, "Tales from the Attic");
        remove(Ui.row(Ui.tab(activity, DOWNLOADED).getView(), R.id.book_title, "Tales from the Attic"));
        assertTabShows(activity, DOWNLOADED);
        // Removing a book from Downloaded deletes its content file.
        assertFalse(download.getContentFile(activity).exists());
        // Opening My books again must not bring the deleted download back.
        Ui.menu(activity, R.id.menu_my_books);
        assertTabShows(activity, DOWNLOADED);
    }

    @Test
    public void twoRemovalsTheServerRefusesPutBothBooksBack() throws Exception {
        MainActivity activity = start();
        ApiServer.User user = Ui.newUser(activity);
        // The same two books go in each list, and lists is index-aligned with tabs below.
        String[] lists = {"listened", "favorites", "history"};
        for (String list : lists) {
            user.playlists.put(list, new CopyOnWriteArrayList<>(Arrays.asList(28, 27)));
        }
        Ui.menu(activity, R.id.menu_my_books);
        ApiServer server = TestPatephoneApplication.server;
        int[] tabs = {LISTENED, FAVOURITES, HISTORY};
        for (int i = 0; i < tabs.length; i++) {
            assertTabShows(activity, tabs[i], "Money Without Fear", "Meetings That Work");
            View tab = Ui.tab(activity, tabs[i]).getView();
            // The removal of 28 (Money Without Fear) blocks on the server until this latch opens.
            // The removal of 27 (Meetings That Work), made first, is refused while 28 is still
            // pending.
            CountDownLatch held = new CountDownLatch(1); // the second removal is refused after the first
            server.holds.put("/client-api/playlist/" + lists[i] + "/remove/28", held);
            server.failStatus = 503;
            try {
                remove(Ui.row(tab, R.id.book_title, "Meetings That Work"));
                remove(Ui.row(tab, R.id.book_title, "Money Without Fear"));
                // The refusal for 27 has put Meetings That Work back, while Money Without Fear is
                // still off and waiting on its held request.
                Idle.until(() -> Collections.singletonList("Meetings That Work").equals(Ui.texts(tab, R.id.book_title)));
                // Releasing the request for 28 lets it fail too, so both books must then be back
                // in their first order.
                held.countDown();
                assertTabShows(activity, tabs[i], "Money Without Fear", "Meetings That Work");
            } finally {
                // Opened again so that a failed assertion never leaves a server thread blocked. A
                // second countDown on an opened latch does nothing.
                held.countDown();
                server.failStatus = 0;
                server.holds.clear();
            }
            // The refused removals left the server's lists untouched.
            assertEquals(Arrays.asList(28, 27), Ui.playlist(user, lists[i]));
        }
    }

    private MainActivity start() {
        // Keeps the controller for recreate and newIntent.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Opens the book by its link, as the system hands it to MainActivity; done when the menu is there. */
    private void openBook(MainActivity activity, int bookId) throws InterruptedException {
        // The favourite item from any earlier book screen. Waiting for a different instance shows
        // that the new book's menu has been built.
        MenuItem before = Ui.toolbar(activity).getMenu().findItem(R.id.action_favorite);
        // newIntent delivers the link to the running activity as a new intent.
        controller.newIntent(Ui.link("book/" + bookId));
        activity.getSupportFragmentManager().executePendingTransactions();
        Idle.until(() -> Ui.screen(activity) instanceof BookFragment
                && Ui.toolbar(activity).getMenu().findItem(R.id.action_favorite) != null
                && Ui.toolbar(activity).getMenu().findItem(R.id.action_favorite) != before);
    }

    /** Types into the toolbar's search field, as the user does after opening it. */
    private static void type(MainActivity activity, String query) {
        MenuItem item = Ui.toolbar(activity).getMenu().findItem(R.id.action_my_search);
        // Expands the search only when it is closed. The 50 ms of looper time lets work posted by
        // the expansion run before the query is set.
        if (!item.isActionViewExpanded()) {
            item.expandActionView();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        ((SearchView) item.getActionView()).setQuery(query, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the tab and waits until its rows are these titles, in this order. */
    private static void assertTabShows(MainActivity activity, int position, String... titles) throws InterruptedException {
        ViewPager pager = Ui.find(Ui.screen(activity).getView(), ViewPager.class);
        // Passing false pages without smooth scrolling, so no animation has to finish.
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> expected = Arrays.asList(titles);
        // When Idle.until gives up with an AssertionError, the catch runs the check again as
        // assertEquals so the failure shows both lists.
        try {
            Idle.until(() -> expected.equals(Ui.texts(Ui.tab(activity, position).getView(), R.id.book_title)));
        } catch (AssertionError e) {
            assertEquals(expected, Ui.texts(Ui.tab(activity, position).getView(), R.id.book_title));
        }
    }

    /** Long-presses the row and picks the dialog's first item, Remove. */
    private static void remove(View row) {
        row.performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks item 0 of the most recently shown dialog.
        shadowOf(dialog).clickOnItem(0);
    }
}

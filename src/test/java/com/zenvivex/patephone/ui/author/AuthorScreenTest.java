/*
 * Drives the author screen under Robolectric by starting MainActivity, reaching an author either
 * through search or through a book's reader links, and checking what the screen shows. Each test
 * waits with Idle.until for the loading fragment's child content to appear, then checks the
 * toolbar title, the tabs and the listed books against what ApiClient fetches directly from the
 * test server. openFromSearch does the search-and-tap step, and content() reads the child fragment
 * placed in root_container. The failure test sets the static server's failStatus and always resets
 * it in finally, so later tests get normal responses. The last test stops and restarts the
 * activity while the author load is still in flight.
 */
package com.zenvivex.patephone.ui.author;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.Idle;
import com.zenvivex.patephone.R;
import com.zenvivex.patephone.TestPatephoneApplication;
import com.zenvivex.patephone.Ui;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.book.BookFragment;
import com.zenvivex.patephone.ui.search.SearchTabsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The author screen, opened from search and from a book's links, against the stand-in's data
 * (data.json): Vera Lindqvist (101) has a description, Lina Hart (202) has none and reads two pages of books.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class AuthorScreenTest {

    @Test
    public void authorFromSearchThenAnotherFromABookEachShowOwnData() throws Exception {
        MainActivity activity = Ui.start();
        openFromSearch(activity, "Vera Lindqvist", "Vera\nLindqvist");
        // The tap swaps search for the loading fragment at once; the loaded content arrives later
        // as that fragment's child.
        assertTrue(Ui.screen(activity) instanceof AuthorLoadingFragment);

        // With a description: tabs About and Books.
        Idle.until(() -> content(activity) instanceof AuthorTabsFragment);
        View root = Ui.screen(activity).getView();
        assertEquals("Vera Lindqvist", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("About", "Books"), Ui.texts(root, android.R.id.text1));
        assertEquals("Vera Lindqvist writes quiet detective novels set on the northern coast.",
                Ui.texts(root, R.id.author_description_label).get(0).trim());
        Ui.tap(root, android.R.id.text1, "Books");
        // The Books tab fills asynchronously, so the test waits for the exact titles in order
        // before tapping one.
        Idle.until(() -> Ui.texts(root, R.id.book_title).equals(Arrays.asList("The Silent Harbour", "Salt and Shadows")));

        Ui.tap(root, R.id.book_title, "Salt and Shadows");
        assertTrue(Ui.screen(activity) instanceof BookFragment);
        TextView readers = activity.findViewById(R.id.readers);
        // The reader links are filled in only after the book loads, so the test waits for the name
        // before it reads the spans.
        Idle.until(() -> readers.getText().toString().contains("Lina Hart"));
        Spanned links = (Spanned) readers.getText();
        // Calls onClick on the span whose covered text is exactly the reader's name, which is what
        // a tap on that span would do.
        for (ClickableSpan link : links.getSpans(0, links.length(), ClickableSpan.class)) {
            if ("Lina Hart".equals(links.subSequence(links.getSpanStart(link), links.getSpanEnd(link)).toString())) {
                link.onClick(readers);
            }
        }
        // The span click only queues a fragment transaction; running it here lets the next
        // assertion see the new screen.
        activity.getSupportFragmentManager().executePendingTransactions();

        // The second author: no description, so the paged books list without tabs.
        assertTrue(Ui.screen(activity) instanceof AuthorLoadingFragment);
        Idle.until(() -> content(activity) instanceof AuthorBooksFragment);
        assertEquals("Lina Hart", activity.getSupportActionBar().getTitle().toString());
        // A null sliding_tabs view shows that this author got the plain books list rather than the
        // tabbed layout.
        assertNull(Ui.screen(activity).getView().findViewById(R.id.sliding_tabs));
        List<String> books = new ArrayList<>(); // two pages of hers
        // Pages 0 and 1 are fetched straight from the API in order, so the expected list matches
        // the order the screen should append them in.
        for (int page = 0; page < 2; page++) {
            ApiClient.getInstance().getApi().getAuthorBooks(202, page).execute().body().getBooks()
                    .forEach(book -> books.add(book.getTitle()));
        }
        // This fails early if the two pages no longer hold more than twenty titles between them.
        assertTrue(books.size() > 20);
        RecyclerView list = Ui.find(Ui.screen(activity).getView(), RecyclerView.class);
        // Passes the expected row count, so paging is driven until every book of both pages is in
        // the list.
        Ui.pagedToEnd(list, books.size());
        assertEquals(books, Ui.rowTexts(list, R.id.book_title));

        // The first Back leaves the reader's screen for the book, and the second leaves the book
        // for the first author.
        Ui.back(activity);
        Ui.back(activity);
        assertEquals("Vera Lindqvist", activity.getSupportActionBar().getTitle().toString());
        // The tabbed content is expected at once, without another loading wait, because the
        // fragment comes back from the back stack.
        assertTrue(content(activity) instanceof AuthorTabsFragment);
        assertEquals("Vera Lindqvist writes quiet detective novels set on the northern coast.",
                Ui.texts(Ui.screen(activity).getView(), R.id.author_description_label).get(0).trim());
        Idle.until(() -> Ui.texts(Ui.screen(activity).getView(), R.id.book_title)
                .equals(Arrays.asList("The Silent Harbour", "Salt and Shadows")));
    }

    @Test
    public void authorThatFailsToLoadTellsSoAndGoesBackToSearch() throws Exception {
        MainActivity activity = Ui.start();
        try {
            // failStatus is set only in the hook that runs after the results are shown, so the
            // search succeeds and only the author request fails.
            openFromSearch(activity, "brandt", "Oskar\nBrandt", () -> TestPatephoneApplication.server.failStatus = 503);
            Idle.until(() -> Ui.screen(activity) instanceof SearchTabsFragment);
            // Proves the author request for id 102 was actually made, so the return to search
            // comes from its failed response.
            assertTrue(TestPatephoneApplication.server.requests.stream()
                    .anyMatch(request -> "/client-api/author/102".equals(request.get("path"))));
            assertEquals(activity.getString(R.string.failed_load_author_data), ShadowToast.getTextOfLatestToast());
        } finally {
            // The server field is static, so a leftover failStatus would break every later
            // request.
            TestPatephoneApplication.server.failStatus = 0;
        }
    }

    @Test
    public void authorLeftWhileLoadingIsShownWhenTheAppComesBack() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Ui.menu(activity, R.id.menu_search);
        Ui.query(activity, "Vera Lindqvist", true);
        View root = Ui.screen(activity).getView();
        Idle.until(() -> Ui.find(root, R.id.author_name_label, "Vera\nLindqvist") != null);

        // Tapped, and the app left (Home) once the author is being fetched; the main looper does
        // not run in between, so the answer is not handled before the stop.
        int mark = TestPatephoneApplication.server.requests.size();
        // The click and the queued transaction run, but nothing here runs the main looper, so the
        // loader's result stays undelivered.
        Ui.row(root, R.id.author_name_label, "Vera\nLindqvist").performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Polls the server's request log with short sleeps until the author request appears; the
        // 10 s deadline turns a request that never comes into a failure instead of a hang.
        long deadline = System.currentTimeMillis() + 10_000;
        while (TestPatephoneApplication.server.requests.subList(mark, TestPatephoneApplication.server.requests.size())
                .stream().noneMatch(request -> "/client-api/author/101".equals(request.get("path")))) {
            assertTrue("author not asked for", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
        controller.pause().stop();
        // Loader id 5 on the current screen fragment is the author load started by the tap.
        AsyncTaskLoader<?> loader = (AsyncTaskLoader<?>) LoaderManager.getInstance(Ui.screen(activity)).getLoader(5);
        // isLoadInBackgroundCanceled is true while a cancelled task is still running, so this
        // waits until no cancellation is in progress after the stop.
        Idle.until(() -> !loader.isLoadInBackgroundCanceled());
        Ui.settle();

        // After the restart the screen must still reach its loaded content with the author's title
        // and description.
        controller.restart().resume();
        Idle.until(() -> content(activity) instanceof AuthorTabsFragment);
        assertEquals("Vera Lindqvist", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Vera Lindqvist writes quiet detective novels set on the northern coast.",
                Ui.texts(Ui.screen(activity).getView(), R.id.author_description_label).get(0).trim());
    }

    /**
     * Same as the overload below, with a hook that does nothing.
     */
    private static void openFromSearch(MainActivity activity, String query, String row) throws Exception {
        openFromSearch(activity, query, row, () -> { });
    }

    /** Searches from the toolbar, then taps the row in the authors or readers tab. */
    private static void openFromSearch(MainActivity activity, String query, String row, Runnable beforeTap)
            throws Exception {
        Ui.menu(activity, R.id.menu_search);
        Ui.query(activity, query, true);
        View root = Ui.screen(activity).getView();
        // Waits for the author row to appear in the results, then runs the hook before tapping it.
        Idle.until(() -> Ui.find(root, R.id.author_name_label, row) != null);
        beforeTap.run();
        Ui.tap(root, R.id.author_name_label, row);
    }

    /** What the author screen shows once loaded. */
    private static Fragment content(MainActivity activity) {
        // Returns null while the author is still loading, since nothing has been placed in
        // root_container yet.
        return Ui.screen(activity).getChildFragmentManager().findFragmentById(R.id.root_container);
    }
}

/*
 * Robolectric tests that drive MainActivity into the collection screen and check what it shows
 * against the same test server's answers. Each test first asks the server directly through
 * ApiService for the expected collections and books. It then starts the activity, opens a
 * collection from the home feed's recent collections strip or from a banner, and waits with
 * Idle.until until the list holds what the server sent. The shared server's failStatus is set to
 * make requests fail, and it is reset in a finally block so a failing assertion cannot leave later
 * steps or tests with a failing server.
 */
package com.zenvivex.patephone.ui.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.Html;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import apiserver.ApiServer;

import com.zenvivex.patephone.Idle;
import com.zenvivex.patephone.R;
import com.zenvivex.patephone.TestPatephoneApplication;
import com.zenvivex.patephone.Ui;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.api.ApiService;
import com.zenvivex.patephone.infrastructure.model.Banner;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.BookCollection;
import com.zenvivex.patephone.infrastructure.model.BooksResponse;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.book.BookFragment;
import com.zenvivex.patephone.ui.feed.FeedFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CollectionScreenTest {
    /**
     * Client for the server the app itself talks to, used to learn the expected data without going
     * through the UI.
     */
    private final ApiService api = ApiClient.getInstance().getApi();

    @Test
    public void collectionFromHomeStripShowsHeaderAndItsBooksPageByPageAndOpensABook() throws Exception {
        ApiServer server = TestPatephoneApplication.server;
        List<BookCollection> recent = api.getRecentCollections().execute().body().getCollections();
        // Picks the first recent collection with more than 20 books, so its books need a second
        // page; get() throws if there is none.
        BookCollection collection = recent.stream()
                .filter(c -> c.getBooks().size() > 20).findFirst().get();
        BooksResponse first = api.getCollectionBooks(collection.getCollectionId(), 0).execute().body();
        List<Book> expected = new ArrayList<>(first.getBooks());
        expected.addAll(api.getCollectionBooks(collection.getCollectionId(), 1).execute().body().getBooks());
        assertTrue(expected.size() > first.getBooks().size());
        // The requests up to here are the test's own, so counting from this index leaves only the
        // pages the screen asked for.
        int seen = server.requests.size();

        MainActivity activity = Ui.start();
        openCollection(activity, recent.indexOf(collection));
        assertTrue(Ui.screen(activity) instanceof CollectionFragment);
        assertEquals(collection.getName(), activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycle_view);
        // More items than the first page's books means the header row and that whole page have
        // arrived.
        Idle.until(() -> list.getAdapter().getItemCount() > first.getBooks().size());
        assertEquals(collection.getName(), Ui.texts(list, R.id.collection_title).get(0));
        // The description is HTML and the screen shows it rendered, so the expected text is
        // rendered the same way before comparing.
        assertEquals(Html.fromHtml(collection.getDescription(), Html.FROM_HTML_MODE_LEGACY).toString(),
                Ui.texts(list, R.id.collection_description).get(0));

        // Scrolling to the end brings the last row into view, which makes the screen ask for the
        // next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // One header plus both pages and no progress row: for pages of 20 and 3 books this waits
        // for 24 items, meaning loading stopped after page 1.
        Idle.until(() -> list.getAdapter().getItemCount() == 1 + expected.size());
        assertEquals(expected.stream().map(Book::getTitle).collect(Collectors.toList()),
                Ui.rowTexts(list, R.id.book_title));
        // Pages 0 and 1 each asked exactly once, in that order, and no further page.
        assertEquals(Arrays.asList(0, 1),
                Ui.pagesAsked(seen, "/client-api/collections/" + collection.getCollectionId() + "/books"));
        // Each book's cover must have been requested from the server before the test goes on.
        for (Book book : expected) {
            Idle.until(() -> Ui.asked(book.getImages()));
        }

        // The header takes position 0, so position expected.size() is the last book.
        list.findViewHolderForAdapterPosition(expected.size()).itemView.performClick();
        Ui.settle();
        assertTrue(Ui.screen(activity) instanceof BookFragment);
        // The book screen receives the tapped book as its "arg-book" argument.
        Book opened = (Book) Ui.screen(activity).getArguments().getSerializable("arg-book");
        assertEquals(expected.get(expected.size() - 1).getBookId(), opened.getBookId());
    }

    @Test
    public void failedCollectionLoadShowsErrorAndLoadsWhenServerIsBack() throws Exception {
        ApiServer server = TestPatephoneApplication.server;
        BookCollection collection = api.getRecentCollections().execute().body().getCollections().get(0);
        MainActivity activity = Ui.start();
        // Waits for the strip before failing the server, so only the collection request fails and
        // not the feed's own load.
        strip(activity, 0);
        try {
            server.failStatus = 503;
            openCollection(activity, 0);
            Idle.until(() -> ShadowToast.shownToastCount() > 0);
            Ui.settle();
            // On the error the app stays on the feed instead of showing an empty collection
            // screen.
            assertTrue(Ui.screen(activity) instanceof FeedFragment);
            assertEquals(activity.getString(R.string.failed_to_load_collection_data), ShadowToast.getTextOfLatestToast());
        } finally {
            server.failStatus = 0;
        }
        // The same entry tapped again, now that the server answers, opens and fills the
        // collection.
        openCollection(activity, 0);
        assertTrue(Ui.screen(activity) instanceof CollectionFragment);
        // The books embedded in the recent collections answer are used as the expected first row.
        String firstTitle = collection.getBooks().get(0).getTitle();
        Idle.until(() -> Ui.texts(activity.findViewById(R.id.recycle_view), R.id.book_title).contains(firstTitle));
    }

    @Test
    public void collectionOpenedByBannerLinkIsTitledWithTheServersName() throws Exception {
        List<Banner> banners = api.getBanners().execute().body().getBanners();
        int index = 0;
        // Finds the first banner that links to a collection; this throws if no banner does.
        while (!banners.get(index).getRoute().startsWith("collection/")) {
            index++;
        }
        long id = Long.parseLong(banners.get(index).getRoute().substring("collection/".length()));
        // The expected title is the name from the collection's own endpoint, not anything carried
        // by the banner.
        String name = api.getCollection(id).execute().body().getCollection().getName();
        MainActivity activity = Ui.start();
        ViewPager pager = activity.findViewById(R.id.pager_banners);
        Idle.until(() -> pager.getAdapter().getCount() > 0);

        // With three banners or more, the pager's first page is a copy of the last banner.
        pager.setCurrentItem(1 + index, false);
        Ui.settle();
        // Clicks the page currently in view, which is the chosen banner.
        Ui.shownPage(pager).performClick();
        Ui.settle();
        assertTrue(Ui.screen(activity) instanceof CollectionFragment);
        Idle.until(() -> Ui.texts(activity.findViewById(R.id.recycle_view), R.id.collection_title).contains(name));
        assertEquals(name, activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void collectionTurnedShowsItsKeptBooksUnderTheHeaderRowBeforeTheHeaderIsBack() throws Exception {
        BookCollection collection = api.getRecentCollections().execute().body().getCollections().get(0);
        List<Book> books = api.getCollectionBooks(collection.getCollectionId(), 0).execute().body().getBooks();
        // Fewer than 20 books makes this the collection's only page, so no progress row follows
        // the books.
        assertTrue(books.size() < 20);
        // Built with a controller rather than Ui.start so the activity can be recreated as on a
        // turn.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        openCollection(controller.get(), 0);
        Idle.until(() -> Ui.texts(controller.get().findViewById(R.id.recycle_view), R.id.book_title)
                .equals(books.stream().map(Book::getTitle).collect(Collectors.toList())));

        // Turned: the new screen gets the books its view model kept as it starts, and its header
        // only once the server's answer is handled, which the main looper has not run for when
        // the screen is resumed.
        List<Object> resumed = new ArrayList<>();
        // Records, at the moment the recreated activity resumes, the item count, the view type at
        // position 0 and the id of the row at position books.size().
        Application.ActivityLifecycleCallbacks rows = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycle_view)).getAdapter();
                resumed.addAll(Arrays.asList(adapter.getItemCount(), adapter.getItemViewType(0),
                        adapter.getItemId(books.size())));
            }

            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        };
        // Registered just for the recreate and removed in finally, so later activities add nothing
        // to the recorded values.
        controller.get().getApplication().registerActivityLifecycleCallbacks(rows);
        try {
            controller.recreate();
        } finally {
            controller.get().getApplication().unregisterActivityLifecycleCallbacks(rows);
        }
        // Header, every kept book (the last one too), and no progress row: this is the only page.
        assertEquals(Arrays.asList(1 + books.size(), 2, (long) books.get(books.size() - 1).getBookId()), resumed);
        // After the resume, the header with the collection's name appears once the queued answer
        // is handled.
        Idle.until(() -> Ui.texts(controller.get().findViewById(R.id.recycle_view), R.id.collection_title)
                .equals(Arrays.asList(collection.getName())));
    }

    /** The home feed's recent collections strip, once it holds this position. */
    private static RecyclerView strip(MainActivity activity, int position) throws InterruptedException {
        // The strip may not exist yet while the feed loads, so its presence is checked before its
        // item count.
        Idle.until(() -> activity.findViewById(R.id.recent_collections) != null
                && ((RecyclerView) activity.findViewById(R.id.recent_collections)).getAdapter().getItemCount() > position);
        return activity.findViewById(R.id.recent_collections);
    }

    /** Taps the collection at this position of the home feed's recent collections strip. */
    private static void openCollection(MainActivity activity, int position) throws InterruptedException {
        // The strip is scrolled to the position first so that its row has a view holder to click.
        Ui.scrolledTo(strip(activity, position), position).itemView.performClick();
        Ui.settle();
    }
}

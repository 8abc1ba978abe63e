/*
 * Robolectric tests of the home feed in MainActivity: the banner pager, the recent collections
 * strip and the editors' choice books below them. Each test fetches the expected answers straight
 * from the shared test server through ApiService, starts the activity, waits with Idle.until for
 * the feed list to fill, and compares its rows with those answers. It then taps banners, books and
 * collections, checks which screen opens, and goes back to check that the feed is kept. Failures
 * are made by setting the server's failStatus, which is reset in finally.
 */
package com.zenvivex.patephone.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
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
import com.zenvivex.patephone.infrastructure.model.CollectionsResponse;
import com.zenvivex.patephone.infrastructure.model.TitledBooksResponse;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.book.BookFragment;
import com.zenvivex.patephone.ui.collection.CollectionFragment;
import com.zenvivex.patephone.ui.collection.GenreCollectionsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FeedScreenTest {
    private final ApiService api = ApiClient.getInstance().getApi();

    @Test
    public void feedShowsBannersCollectionsAndEditorsChoicePageByPageAndOpensWhatIsTapped() throws Exception {
        ApiServer server = TestPatephoneApplication.server;
        TitledBooksResponse first = api.getEditorsChoiceBooks(0).execute().body();
        List<Book> expected = new ArrayList<>(first.getBooks());
        expected.addAll(api.getEditorsChoiceBooks(1).execute().body().getBooks());
        assertTrue(expected.size() > first.getBooks().size());
        List<Banner> banners = api.getBanners().execute().body().getBanners();
        CollectionsResponse recent = api.getRecentCollections().execute().body();
        List<String> collections = names(recent.getCollections());
        // Requests made so far are the test's own; pagesAsked counts only those after this index.
        int seen = server.requests.size();

        MainActivity activity = Ui.start();
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycle_view);
        // The feed has two rows ahead of its books (an empty failed feed holds exactly 2 items),
        // so this waits for the first page plus the progress row.
        Idle.until(() -> list.getAdapter().getItemCount() > 2 + first.getBooks().size());
        // The progress row at the end asks for the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Two leading rows plus both pages and no progress row means paging stopped after page 1.
        Idle.until(() -> list.getAdapter().getItemCount() == 2 + expected.size());

        assertEquals(expected.stream().map(Book::getTitle).collect(Collectors.toList()), Ui.rowTexts(list, R.id.book_title));
        assertEquals(Arrays.asList(0, 1), Ui.pagesAsked(seen, "/client-api/books/editorschoice"));
        for (Book book : expected) {
            Idle.until(() -> Ui.asked(book.getImages()));
        }

        list.scrollToPosition(0);
        Ui.settle();
        // The label above the books shows the title that came with the first editors' choice page.
        assertEquals(first.getTitle(), Ui.texts(list, R.id.editors_choice_label).get(0));
        RecyclerView strip = activity.findViewById(R.id.recent_collections);
        Idle.until(() -> strip.getAdapter().getItemCount() > 0);
        List<String> inStrip = new ArrayList<>(collections); // and an entry for all of them
        // The strip ends with an extra entry counting every collection, worded with the plural
        // form for the server's total count.
        int all = recent.getPaging().getCountAll();
        inStrip.add(activity.getResources().getQuantityString(R.plurals.collections, all, all));
        assertEquals(inStrip, Ui.rowTexts(strip, R.id.collection_name));
        ViewPager pager = activity.findViewById(R.id.pager_banners);
        Idle.until(() -> pager.getAdapter().getCount() > 0);
        // The indicator under the banners must be visible once the pager has pages.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager_banners_indicator).getVisibility());
        for (Banner banner : banners) {
            Idle.until(() -> Ui.asked(banner.getImages()));
        }

        // The banner in view opens its link: the first banner, a book.
        Ui.shownPage(pager).performClick();
        Ui.settle();
        // The first banner links to a book, so the book screen must show that banner's book.
        assertEquals(banners.get(0).getBook().getBookId(), shownBookId(activity));

        activity.getOnBackPressedDispatcher().onBackPressed();
        Ui.settle();
        RecyclerView back = activity.findViewById(R.id.recycle_view);
        // After going back, the feed keeps both loaded pages rather than starting again from the
        // first.
        assertEquals(2 + expected.size(), back.getAdapter().getItemCount());
        // Positions 0 and 1 are the leading rows, so position 3 is the second book,
        // expected.get(1).
        Ui.scrolledTo(back, 3).itemView.performClick();
        Ui.settle();
        assertEquals(expected.get(1).getBookId(), shownBookId(activity));

        activity.getOnBackPressedDispatcher().onBackPressed();
        Ui.settle();
        RecyclerView stripBack = activity.findViewById(R.id.recent_collections);
        // The strip's row at position 1 is already laid out, and it is the second recent
        // collection.
        stripBack.findViewHolderForAdapterPosition(1).itemView.performClick();
        Ui.settle();
        assertTrue(Ui.screen(activity) instanceof CollectionFragment);
        assertEquals(collections.get(1), activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void stripsLastEntryListsEveryCollectionPageByPageAndOpensOne() throws Exception {
        // Two pages of 20 collections each, fetched directly to know every collection the list
        // should reach.
        List<BookCollection> all = new ArrayList<>(api.getCollections(0, 20).execute().body().getCollections());
        CollectionsResponse second = api.getCollections(1, 20).execute().body();
        all.addAll(second.getCollections());
        // Both pages together hold the server's whole count, so no third page exists.
        assertEquals(second.getPaging().getCountAll(), all.size());
        assertTrue(all.size() > 20);
        // The list shows names in upper case; Locale.ROOT keeps the expected text independent of
        // the device language.
        List<String> shown = all.stream().map(c -> c.getName().toUpperCase(Locale.ROOT)).collect(Collectors.toList());

        MainActivity activity = Ui.start();
        View root = activity.getWindow().getDecorView();
        Idle.until(() -> root.findViewById(R.id.recent_collections) != null
                && ((RecyclerView) root.findViewById(R.id.recent_collections)).getAdapter().getItemCount() > 0);
        RecyclerView strip = root.findViewById(R.id.recent_collections);
        // The strip's last entry opens the list of every collection.
        Ui.scrolledTo(strip, strip.getAdapter().getItemCount() - 1).itemView.performClick();
        Ui.settle();
        assertTrue(Ui.screen(activity) instanceof GenreCollectionsFragment);
        // Given the full count, which takes more than the first 20 rows, so the list has to load
        // its second page.
        RecyclerView list = Ui.pagedCollections(activity, shown.size());
        assertEquals(shown, Ui.rowTexts(list, R.id.collection_name));

        // The last collection comes from the second page.
        Ui.tap(list, R.id.collection_name, shown.get(shown.size() - 1));
        assertTrue(Ui.screen(activity) instanceof CollectionFragment);
        // Two steps back, from the collection and then from the list of all collections, return to
        // the feed.
        Ui.back(activity);
        Ui.back(activity);
        assertTrue(Ui.screen(activity) instanceof FeedFragment);
    }

    @Test
    public void failedFeedLoadShowsErrorAndRefreshLoadsItWhenServerIsBack() throws Exception {
        ApiServer server = TestPatephoneApplication.server;
        MainActivity activity;
        try {
            server.failStatus = 503;
            activity = Ui.start();
            // A failed feed load shows a toast with the generic network error text.
            Idle.until(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.stub_unknown_network_error), ShadowToast.getTextOfLatestToast());
            // Only the two leading rows remain when nothing has loaded.
            assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycle_view)).getAdapter().getItemCount());
        } finally {
            server.failStatus = 0;
        }
        // Fetched after the reset, since the server would fail while failStatus is set.
        String firstTitle = api.getEditorsChoiceBooks(0).execute().body().getBooks().get(0).getTitle();
        ((SwipeRefreshLayout.OnRefreshListener) Ui.screen(activity)).onRefresh();
        RecyclerView list = activity.findViewById(R.id.recycle_view);
        // The refresh must bring back both the editors' choice books and the collections strip.
        Idle.until(() -> Ui.texts(list, R.id.book_title).contains(firstTitle)
                && !Ui.texts(list, R.id.collection_name).isEmpty());
    }

    private static List<String> names(List<BookCollection> collections) {
        return collections.stream().map(BookCollection::getName).collect(Collectors.toList());
    }

    /**
     * Asserts that the book screen is shown and reads the id of the book passed to it as
     * "arg-book".
     */
    private static int shownBookId(MainActivity activity) {
        assertTrue(Ui.screen(activity) instanceof BookFragment);
        return ((Book) Ui.screen(activity).getArguments().getSerializable("arg-book")).getBookId();
    }
}

/*
 * Exercises the catalogue's screens under Robolectric: the genres list, a genre's sub-genres as
 * plates or as a list, a leaf genre's banners, collections and chart, and a genre's full
 * collections list. Expected content is fetched directly through ApiService, and requests are
 * checked in the test server's log through asked(path, mark), which formats each request's page
 * and size. To reach second pages, pagesOf wraps the app's own loader callbacks and, by
 * reflection, sets pageSize on each loader they create; restartLoader with the screen's loader id
 * then swaps it in. The tap and find helpers locate a row by its text and click it through the
 * nearest RecyclerView or ListView. Other tests cover leaving and returning to the app during a
 * load and two page requests at once.
 */
package com.zenvivex.patephone.ui.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenvivex.patephone.Idle;
import com.zenvivex.patephone.R;
import com.zenvivex.patephone.TestPatephoneApplication;
import com.zenvivex.patephone.Ui;
import com.zenvivex.patephone.infrastructure.adapters.HomeAdapter;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.api.ApiService;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.BookCollection;
import com.zenvivex.patephone.infrastructure.model.Genre;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.book.BookFragment;
import com.zenvivex.patephone.ui.collection.CollectionFragment;
import com.zenvivex.patephone.ui.collection.GenreCollectionsFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The catalogue from MainActivity's menu: genres, a genre's sub-genres (plates or list), a leaf
 * genre's banners, collections and chart, and a genre's collections, against the API stand-in.
 * The data's lists are shorter than the app's pages (999 genres, 1024 sub-genres, 20 books), so
 * second pages are reached by the app's loader asking for smaller pages, which the server honours.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class CatalogueTest {
    /**
     * Talks to the same test server as the app, so each test can fetch the data it expects to see.
     */
    private final ApiService api = ApiClient.getInstance().getApi();

    @Test
    @Config(qualifiers = "w360dp-h480dp")
    public void catalogueShowsGenresRefreshedAndPagedAndKeepsItsPlace() throws Exception {
        MainActivity activity = Ui.start();
        List<String> genres = names(api.getGenres(0, 999).execute().body().getGenres());
        int mark = TestPatephoneApplication.server.requests.size();
        Ui.menu(activity, R.id.menu_catalog);
        CatalogFragment catalog = (CatalogFragment) Ui.screen(activity);
        RecyclerView list = Ui.find(catalog.getView(), RecyclerView.class);
        Idle.until(() -> list.getAdapter().getItemCount() == genres.size());
        assertEquals(genres, rows(list));
        // The first load asks for page 0 of size 999, so the whole list comes in one request.
        assertEquals(Arrays.asList("p=0 l=999"), asked("/client-api/genres", mark));

        int refreshed = TestPatephoneApplication.server.requests.size();
        // Calls the refresh handler directly; the wait expects exactly one new genres request and
        // the same full list.
        catalog.onRefresh();
        Idle.until(() -> asked("/client-api/genres", refreshed).size() == 1
                && list.getAdapter().getItemCount() == genres.size());
        assertEquals(genres, rows(list));

        int paged = TestPatephoneApplication.server.requests.size();
        // Restarts loader 1 with the list's adapter, which is the app's own callbacks, limited to
        // pages of 3 so the list can only fill through several requests.
        LoaderManager.getInstance(catalog).restartLoader(1, null,
                pagesOf((LoaderManager.LoaderCallbacks<Bundle>) list.getAdapter(), 3));
        Idle.until(() -> {
            // Scrolling to the current last row on every poll triggers the next page request.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return asked("/client-api/genres", paged).size() == 3 && list.getAdapter().getItemCount() == genres.size();
        });
        assertEquals(genres, rows(list));
        // Pages 0 to 2, each of size 3, are requested in order, with none repeated.
        assertEquals(Arrays.asList("p=0 l=3", "p=1 l=3", "p=2 l=3"), asked("/client-api/genres", paged));

        String last = genres.get(genres.size() - 1);
        tap(activity, list, last);
        assertEquals(last, activity.getSupportActionBar().getTitle().toString());
        Ui.back(activity);
        RecyclerView again = Ui.find(Ui.screen(activity).getView(), RecyclerView.class);
        Idle.until(() -> again.getAdapter().getItemCount() == genres.size());
        // The place is kept: after Back, the last genre is still the last fully visible row.
        assertEquals(genres.size() - 1,
                ((LinearLayoutManager) again.getLayoutManager()).findLastCompletelyVisibleItemPosition());
    }

    @Test
    public void subGenresShowAsPlatesOrAListAndTheSwitchIsKept() throws Exception {
        MainActivity activity = Ui.start();
        View root = activity.getWindow().getDecorView();
        List<Genre> subGenres = api.getSubgenres(1, 0, 1024).execute().body().getGenres();
        List<String> names = names(subGenres);
        // Counts as plain numbers are what the list mode shows; the plate mode shows the plural
        // text checked below.
        List<String> counts = subGenres.stream().map(g -> String.valueOf(g.getBooksNumber()))
                .collect(Collectors.toList());
        // The expected titles of every sub-genre's books, flattened in order, are what the plate
        // mode shows.
        List<String> books = subGenres.stream().flatMap(g -> g.getBooks().stream()).map(Book::getTitle)
                .collect(Collectors.toList());
        openGenre(activity, "Fiction");
        Idle.until(() -> Ui.texts(root, R.id.label_title).equals(names));
        assertEquals(subGenres.stream().map(g -> activity.getResources().getQuantityString(
                R.plurals.books, g.getBooksNumber(), g.getBooksNumber())).collect(Collectors.toList()),
                Ui.texts(root, R.id.label_count));
        assertEquals(books, Ui.texts(root, R.id.book_title));

        // Switching to the list mode keeps names, shows raw counts and drops book titles.
        Ui.menu(activity, R.id.list_plate_switcher);
        assertEquals(names, Ui.texts(root, R.id.label_title));
        assertEquals(counts, Ui.texts(root, R.id.label_count));
        assertTrue(Ui.texts(root, R.id.book_title).isEmpty());

        ListView list = Ui.find(root, ListView.class);
        // List rows are ListView items, so tap goes through performItemClick; the sub-genre's
        // chart of up to 20 books is then expected.
        tap(activity, list, names.get(1));
        List<String> chart = titles(api.getChartBooks(subGenres.get(1).getGenreId(), 0, 20).execute().body().getBooks());
        Idle.until(() -> Ui.texts(root, R.id.book_title).equals(chart));
        Ui.back(activity);
        // After Back the list mode is still in place, so the switch survives the round trip.
        assertEquals(names, Ui.texts(root, R.id.label_title));
        assertEquals(counts, Ui.texts(root, R.id.label_count));

        // Switching back to plates shows the books again, and one of them opens a BookFragment.
        Ui.menu(activity, R.id.list_plate_switcher);
        Idle.until(() -> Ui.texts(root, R.id.book_title).equals(books));
        tap(activity, root, books.get(0));
        assertTrue(Ui.screen(activity) instanceof BookFragment);
        Idle.until(() -> Ui.texts(root, R.id.book_title).contains(books.get(0)));
        Ui.back(activity);
        assertEquals(names, Ui.texts(root, R.id.label_title));

        int paged = TestPatephoneApplication.server.requests.size();
        // The sub-genre fragment is the child placed in android.R.id.content of the current
        // screen.
        SubGenreListFragment subList = (SubGenreListFragment) child(activity);
        // Loader 2 is restarted with the fragment's own arguments, so it still loads this genre's
        // sub-genres, one per page.
        LoaderManager.getInstance(subList).restartLoader(2, subList.getArguments(), pagesOf(subList, 1));
        ListView plates = Ui.find(root, ListView.class);
        // Plates mode is also a ListView; the wait needs three size-1 requests and every name
        // listed.
        Idle.until(() -> asked("/client-api/genres/1/subgenres", paged).size() == 3 && plates.getCount() == names.size());
        assertEquals(Arrays.asList("p=0 l=1", "p=1 l=1", "p=2 l=1"), asked("/client-api/genres/1/subgenres", paged));
        assertEquals(names, Ui.texts(root, R.id.label_title));
    }

    @Test
    public void leafGenreShowsBannersCollectionsAndItsChartPaged() throws Exception {
        MainActivity activity = Ui.start();
        View root = activity.getWindow().getDecorView();
        List<String> chart = titles(api.getChartBooks(3, 0, 20).execute().body().getBooks());
        List<BookCollection> collections = api.getGenreCollections(3, 0, 20).execute().body().getCollections();
        // Only the number of banners is checked, against the ViewPager adapter's count.
        int banners = api.getBanners(3).execute().body().getBanners().size();
        openGenre(activity, "Children");
        Idle.until(() -> Ui.texts(root, R.id.book_title).equals(chart)
                && Ui.texts(root, R.id.collection_name).equals(names(collections))
                && Ui.find(root, ViewPager.class) != null); // the banners load on their own
        assertEquals(banners, Ui.find(root, ViewPager.class).getAdapter().getCount());

        int paged = TestPatephoneApplication.server.requests.size();
        RecyclerView list = Ui.find(child(activity).getView(), RecyclerView.class);
        HomeAdapter adapter = (HomeAdapter) list.getAdapter();
        // Clearing first means every row after the restart comes from the new paged load.
        adapter.clear();
        LoaderManager.getInstance(child(activity)).restartLoader(3, null, pagesOf(adapter, 2));
        // The wait also needs the adapter's last item to have view type 2.
        Idle.until(() -> Ui.texts(root, R.id.book_title).equals(chart)
                && adapter.getItemViewType(adapter.getItemCount() - 1) == 2);
        // The chart has three books here, so with pages of 2, page 0 brings two books and page 1
        // brings one; no third request is expected.
        assertEquals(Arrays.asList("p=0 l=2", "p=1 l=2"), asked("/client-api/genres/3/books/chart/now", paged));

        tap(activity, list, chart.get(1));
        assertTrue(Ui.screen(activity) instanceof BookFragment);
        Ui.back(activity);
        // Back rebuilds the view, so the test waits for the collections before comparing the
        // chart.
        Idle.until(() -> Ui.texts(root, R.id.collection_name).equals(names(collections)));
        assertEquals(chart, Ui.texts(root, R.id.book_title));

        tap(activity, root, collections.get(0).getName());
        assertTrue(Ui.screen(activity) instanceof CollectionFragment);
        Idle.until(() -> Ui.texts(root, R.id.collection_title).equals(Arrays.asList(collections.get(0).getName())));
        Ui.back(activity);
        Idle.until(() -> Ui.texts(root, R.id.collection_name).equals(names(collections)));
        assertEquals(chart, Ui.texts(root, R.id.book_title));
    }

    @Test
    public void genreCollectionsOpenFromTheStripsMoreEntryAndPageOnScroll() throws Exception {
        MainActivity activity = Ui.start();
        View root = activity.getWindow().getDecorView();
        List<BookCollection> collections = new ArrayList<>(); // Poetry has two pages of them
        for (int page = 0; page < 2; page++) {
            collections.addAll(api.getGenreCollections(4, page, 20).execute().body().getCollections());
        }
        assertTrue(collections.size() > 20);
        // The collections screen shows names upper-cased; Locale.ROOT keeps that independent of
        // the device locale.
        List<String> shown = collections.stream().map(c -> c.getName().toUpperCase(Locale.ROOT))
                .collect(Collectors.toList());
        openGenre(activity, "Poetry");
        Idle.until(() -> root.findViewById(R.id.recent_collections) != null // a row of the genre's list, once loaded
                && ((RecyclerView) root.findViewById(R.id.recent_collections)).getAdapter().getItemCount() == 21);
        RecyclerView strip = root.findViewById(R.id.recent_collections);
        // The strip's last entry is a plural label with the genre's total number of collections.
        String more = activity.getResources().getQuantityString(R.plurals.collections, shown.size(), shown.size());
        List<String> names = new ArrayList<>(names(collections.subList(0, 20)));
        names.add(more);
        assertEquals(names, Ui.rowTexts(strip, R.id.collection_name));

        tap(activity, strip, more);
        assertTrue(Ui.screen(activity) instanceof GenreCollectionsFragment);
        assertEquals(activity.getString(R.string.title_activity_collections),
                activity.getSupportActionBar().getTitle().toString());
        // Pages through the collections list until all of them are loaded.
        RecyclerView list = Ui.pagedCollections(activity, shown.size());
        assertEquals(shown, Ui.rowTexts(list, R.id.collection_name));
        for (int i = 0; i < collections.size(); i++) { // a cover for each book, up to five
            // Expects min(5, books) visible covers; for example, 7 books show 5 covers, and 3
            // books show 3.
            assertEquals(Math.min(5, collections.get(i).getBooks().size()), covers(Ui.scrolledTo(list, i).itemView));
        }

        // Back at the top, the first collection is bound and can be found by its text.
        list.scrollToPosition(0);
        Ui.settle();
        tap(activity, root, shown.get(0));
        assertTrue(Ui.screen(activity) instanceof CollectionFragment);
        List<String> books = titles(api.getCollectionBooks(collections.get(0).getCollectionId(), 0).execute().body().getBooks());
        Idle.until(() -> Ui.texts(root, R.id.book_title).equals(books));
        Ui.back(activity);
        assertTrue(Ui.screen(activity) instanceof GenreCollectionsFragment);
        // After Back the collections screen is shown again, with at least its first three names.
        Idle.until(() -> Ui.texts(root, R.id.collection_name).containsAll(shown.subList(0, 3)));
    }

    @Test
    public void catalogueLeftWhileItsGenresLoadShowsThemWhenTheAppComesBack() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        List<String> genres = names(api.getGenres(0, 999).execute().body().getGenres());

        // Opened, and the app left (Home) and come back to while the genres are being fetched.
        int mark = TestPatephoneApplication.server.requests.size();
        // Registers a latch for the genres path in the server's holds, released only in finally.
        CountDownLatch held = new CountDownLatch(1);
        TestPatephoneApplication.server.holds.put("/client-api/genres", held);
        try {
            shadowOf(activity).clickMenuItem(R.id.menu_catalog);
            activity.getSupportFragmentManager().executePendingTransactions();
            Idle.until(() -> !asked("/client-api/genres", mark).isEmpty());
            // A full pause, stop, restart and resume cycle happens while the genres request is
            // still outstanding.
            controller.pause().stop().restart().resume();
        } finally {
            // Holds are cleared before the latch is released, so later genres requests are not
            // held again.
            TestPatephoneApplication.server.holds.clear();
            held.countDown();
        }
        RecyclerView list = Ui.find(Ui.screen(activity).getView(), RecyclerView.class);
        Idle.until(() -> list.getAdapter().getItemCount() == genres.size());
        assertEquals(genres, rows(list));
    }

    @Test
    public void leafGenreChartKeepsEveryPageWhenMoreIsAskedTwiceAtOnce() throws Exception {
        MainActivity activity = Ui.start();
        View root = activity.getWindow().getDecorView();
        List<String> chart = titles(api.getChartBooks(3, 0, 20).execute().body().getBooks());
        // Three books in pages of one give exactly three page requests.
        assertEquals(3, chart.size());
        openGenre(activity, "Children");
        Idle.until(() -> Ui.texts(root, R.id.book_title).equals(chart));

        // Pages of one book: after the first, more is asked twice at once (two scroll events).
        int paged = TestPatephoneApplication.server.requests.size();
        HomeAdapter adapter = (HomeAdapter) Ui.find(child(activity).getView(), RecyclerView.class).getAdapter();
        LoaderManager.LoaderCallbacks<Bundle> app = pagesOf(adapter, 1);
        // An array, so the anonymous callbacks can increment the count.
        int[] delivered = {0};
        adapter.clear();
        LoaderManager.getInstance(child(activity)).restartLoader(3, null, new LoaderManager.LoaderCallbacks<Bundle>() {
            @Override
            public Loader<Bundle> onCreateLoader(int id, Bundle args) {
                return app.onCreateLoader(id, args);
            }

            @Override
            public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
                app.onLoadFinished(loader, data);
                delivered[0]++;
                // After the first page arrives, two forceLoad calls in a row mimic two scroll
                // events; the test then expects three deliveries and pages 0, 1 and 2, each asked
                // for once.
                if (delivered[0] == 1) {
                    loader.forceLoad();
                    loader.forceLoad();
                }
            }

            @Override
            public void onLoaderReset(Loader<Bundle> loader) {
                app.onLoaderReset(loader);
            }
        });
        Idle.until(() -> delivered[0] == 3 && adapter.getItemViewType(adapter.getItemCount() - 1) == 2);
        assertEquals(chart, Ui.texts(root, R.id.book_title));
        assertEquals(Arrays.asList("p=0 l=1", "p=1 l=1", "p=2 l=1"),
                asked("/client-api/genres/3/books/chart/now", paged));
    }

    /** How many of a collection card's cover slots are shown. */
    private static int covers(View card) {
        int shown = 0;
        // The card has five cover slots; each visible one counts once.
        for (int id : new int[] {R.id.image_0, R.id.image_1, R.id.image_2, R.id.image_3, R.id.image_4}) {
            shown += card.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    /** The app's own loader callbacks, with the loader they make asking for pages of this size. */
    private static LoaderManager.LoaderCallbacks<Bundle> pagesOf(LoaderManager.LoaderCallbacks<Bundle> app, int size) {
        return new LoaderManager.LoaderCallbacks<Bundle>() {
            @Override
            public Loader<Bundle> onCreateLoader(int id, Bundle args) {
                // The app's loader is created as usual; only its page size is changed afterwards.
                Loader<Bundle> loader = app.onCreateLoader(id, args);
                try {
                    // The field is found on PagedBundleLoader by name and set on the loader; any
                    // reflection failure becomes an AssertionError, which fails the test.
                    Field pageSize = Class.forName("com.zenvivex.patephone.infrastructure.loader.PagedBundleLoader")
                            .getDeclaredField("pageSize");
                    pageSize.setAccessible(true);
                    pageSize.setInt(loader, size);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
                app.onLoadFinished(loader, data);
            }

            @Override
            public void onLoaderReset(Loader<Bundle> loader) {
                app.onLoaderReset(loader);
            }
        };
    }

    private static void openGenre(MainActivity activity, String name) throws InterruptedException {
        Ui.menu(activity, R.id.menu_catalog);
        RecyclerView list = Ui.find(Ui.screen(activity).getView(), RecyclerView.class);
        Idle.until(() -> Ui.texts(list, R.id.label_title).contains(name));
        tap(activity, list, name);
        assertEquals(name, activity.getSupportActionBar().getTitle().toString());
    }

    /** Taps the row showing this text under root, in the nearest list around it. */
    private static void tap(MainActivity activity, View root, String text) {
        View row = find(root, text);
        // Climbs from the matching TextView to the view that is a direct child of a RecyclerView
        // or ListView, which is the row itself.
        while (!(row.getParent() instanceof RecyclerView || row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        // ListView rows are clicked through performItemClick with their position and id, so the
        // list's item listener runs; RecyclerView rows take performClick.
        if (row.getParent() instanceof ListView) {
            ListView list = (ListView) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            row.performClick();
        }
        // Settling lets the screen change caused by the click happen before the caller asserts.
        Ui.settle(activity);
    }

    private static View find(View view, String text) {
        // Depth-first search that returns the first TextView whose text equals this string;
        // contentEquals also works for styled text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null means no match; tap would then fail when it reads the row's parent.
        return null;
    }

    /** The genre names of the catalogue's rows, scrolled to one by one. */
    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling each row into view first, because findViewHolderForAdapterPosition only
            // finds rows that are laid out.
            list.scrollToPosition(i);
            Ui.settle();
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.label_title))
                    .getText().toString());
        }
        return names;
    }

    private static Fragment child(MainActivity activity) {
        return Ui.screen(activity).getChildFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Page and size of each request to this path since the mark. */
    private static List<String> asked(String path, int mark) {
        List<Map<String, Object>> requests = TestPatephoneApplication.server.requests;
        List<String> asked = new ArrayList<>();
        for (Map<String, Object> request : requests.subList(mark, requests.size())) {
            if (path.equals(request.get("path"))) {
                // Each logged request keeps its query as a map, with p for the page and l for the
                // size.
                Map<?, ?> query = (Map<?, ?>) request.get("query");
                asked.add("p=" + query.get("p") + " l=" + query.get("l"));
            }
        }
        return asked;
    }

    private static List<String> names(List<?> items) {
        // Any item that is not a Genre is read as a BookCollection.
        return items.stream().map(i -> i instanceof Genre ? ((Genre) i).getName() : ((BookCollection) i).getName())
                .collect(Collectors.toList());
    }

    private static List<String> titles(List<Book> books) {
        return books.stream().map(Book::getTitle).collect(Collectors.toList());
    }
}

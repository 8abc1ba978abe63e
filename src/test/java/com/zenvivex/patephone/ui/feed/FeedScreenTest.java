package com.zenvivex.patephone.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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
import com.zenvivex.patephone.infrastructure.model.Image;
import com.zenvivex.patephone.infrastructure.model.TitledBooksResponse;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.book.BookFragment;
import com.zenvivex.patephone.ui.collection.CollectionFragment;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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
        TitledBooksResponse first = api.getCategoryBooks(0).execute().body();
        List<Book> expected = new ArrayList<>(first.getBooks());
        expected.addAll(api.getCategoryBooks(1).execute().body().getBooks());
        assertTrue(expected.size() > first.getBooks().size());
        List<Banner> banners = api.getBanners().execute().body().getBanners();
        List<String> collections = names(api.getCollections().execute().body().getCollections());
        int seen = server.requests.size();

        MainActivity activity = Ui.start();
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycle_view);
        Idle.until(() -> list.getAdapter().getItemCount() > 2 + first.getBooks().size());
        // The progress row at the end asks for the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Idle.until(() -> list.getAdapter().getItemCount() == 2 + expected.size());

        assertEquals(expected.stream().map(Book::getTitle).collect(Collectors.toList()), rowTexts(list, R.id.book_title));
        assertEquals(Arrays.asList(0, 1), pagesAsked(server, seen, "/client-api/books/editorschoice"));
        for (Book book : expected) {
            Idle.until(() -> asked(server, book.getImages()));
        }

        list.scrollToPosition(0);
        settle();
        assertEquals(first.getTitle(), Ui.texts(list, R.id.editors_choice_label).get(0));
        RecyclerView strip = activity.findViewById(R.id.recent_collections);
        Idle.until(() -> strip.getAdapter().getItemCount() > 0);
        assertEquals(collections, rowTexts(strip, R.id.collection_name));
        ViewPager pager = activity.findViewById(R.id.pager_banners);
        Idle.until(() -> pager.getAdapter().getCount() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager_banners_indicator).getVisibility());
        for (Banner banner : banners) {
            Idle.until(() -> asked(server, banner.getImages()));
        }

        // The banner in view opens its link: the first banner, a book.
        shownPage(pager).performClick();
        settle();
        assertEquals(banners.get(0).getBook().getBookId(), shownBookId(activity));

        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        RecyclerView back = activity.findViewById(R.id.recycle_view);
        assertEquals(2 + expected.size(), back.getAdapter().getItemCount());
        back.scrollToPosition(3);
        settle();
        back.findViewHolderForAdapterPosition(3).itemView.performClick();
        settle();
        assertEquals(expected.get(1).getBookId(), shownBookId(activity));

        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        RecyclerView stripBack = activity.findViewById(R.id.recent_collections);
        stripBack.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        assertTrue(Ui.screen(activity) instanceof CollectionFragment);
        assertEquals(collections.get(1), activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void failedFeedLoadShowsErrorAndRefreshLoadsItWhenServerIsBack() throws Exception {
        ApiServer server = TestPatephoneApplication.server;
        MainActivity activity;
        try {
            server.failStatus = 503;
            activity = Ui.start();
            Idle.until(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.stub_unknown_network_error), ShadowToast.getTextOfLatestToast());
            assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycle_view)).getAdapter().getItemCount());
        } finally {
            server.failStatus = 0;
        }
        String firstTitle = api.getCategoryBooks(0).execute().body().getBooks().get(0).getTitle();
        ((SwipeRefreshLayout.OnRefreshListener) Ui.screen(activity)).onRefresh();
        RecyclerView list = activity.findViewById(R.id.recycle_view);
        Idle.until(() -> Ui.texts(list, R.id.book_title).contains(firstTitle)
                && !Ui.texts(list, R.id.collection_name).isEmpty());
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Texts of the views with this id in the list's rows, scrolled through to its end as a user does. */
    private static List<String> rowTexts(RecyclerView list, int id) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            settle();
            int position = i;
            Idle.until(() -> list.findViewHolderForAdapterPosition(position) != null);
            TextView text = list.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private static List<Integer> pagesAsked(ApiServer server, int from, String path) {
        List<Integer> pages = new ArrayList<>();
        for (Map<String, Object> request : server.requests.subList(from, server.requests.size())) {
            if (path.equals(request.get("path"))) {
                pages.add(Integer.parseInt(String.valueOf(((Map<?, ?>) request.get("query")).get("p"))));
            }
        }
        return pages;
    }

    /** Whether the server was asked for one of these images. */
    public static boolean asked(ApiServer server, List<Image> images) {
        List<String> paths = images.stream().map(i -> URI.create(i.getUrl()).getPath()).collect(Collectors.toList());
        return server.requests.stream().anyMatch(r -> paths.contains(r.get("path")));
    }

    private static List<String> names(List<BookCollection> collections) {
        return collections.stream().map(BookCollection::getName).collect(Collectors.toList());
    }

    private static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return page;
            }
        }
        throw new AssertionError("no banner in view");
    }

    private static int shownBookId(MainActivity activity) {
        assertTrue(Ui.screen(activity) instanceof BookFragment);
        return ((Book) Ui.screen(activity).getArguments().getSerializable("arg-book")).getBookId();
    }
}

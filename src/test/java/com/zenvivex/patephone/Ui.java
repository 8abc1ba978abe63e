package com.zenvivex.patephone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import apiserver.ApiServer;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.downloads.DownloadManager;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.Image;
import com.zenvivex.patephone.infrastructure.model.UserSession;
import com.zenvivex.patephone.infrastructure.player.PlayerService;
import com.zenvivex.patephone.ui.MainActivity;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import retrofit2.Retrofit;

/**
 * What a user does and sees on MainActivity, and what the API stand-in and the app's services
 * took in, for tests.
 */
public final class Ui {
    private Ui() {
    }

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Picks a toolbar menu item, then lets the screen it opens settle. */
    public static void menu(MainActivity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        settle(activity);
    }

    /** Types into the toolbar's search field; submitted, the text is searched in full. */
    public static void query(MainActivity activity, String text, boolean submit) {
        find(toolbar(activity), SearchView.class).setQuery(text, submit);
    }

    /** Presses Back, then lets the screen it goes back to settle. */
    public static void back(MainActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle(activity);
    }

    /** Runs what is due on the main looper. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the pending fragment transactions, then what is due on the main looper. */
    public static void settle(MainActivity activity) {
        // Pending transactions run first, so the new screen's views exist before the looper's
        // tasks run.
        activity.getSupportFragmentManager().executePendingTransactions();
        settle();
    }

    /** A link in the app's own scheme to this route, as the system hands it to MainActivity. */
    public static Intent link(String route) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("patephone://route/" + route));
    }

    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** MainActivity's toolbar. */
    public static Toolbar toolbar(MainActivity activity) {
        return activity.findViewById(R.id.toolbar);
    }

    /** The pager's page at this position on the screen (FragmentPagerAdapter's tag). */
    public static Fragment tab(MainActivity activity, int position) {
        Fragment pagerScreen = screen(activity);
        ViewPager pager = find(pagerScreen.getView(), ViewPager.class);
        // For example, a pager with id 42 at position 1 gives the tag "android:switcher:42:1".
        return pagerScreen.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    /** The text of the view with this id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Texts of the shown views with this id under root, in layout order. */
    public static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<>();
        collect(root, id, texts);
        return texts;
    }

    private static void collect(View view, int id, List<String> texts) {
        // Hidden views and their whole subtree are skipped, even children whose own visibility is
        // VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }

    /**
     * The list's row at this position, scrolled to as a user does. It is scrolled again while waiting: a late load
     * that rebinds the row holding a strip takes the strip back to its start.
     */
    public static RecyclerView.ViewHolder scrolledTo(RecyclerView list, int position) throws InterruptedException {
        Idle.until(() -> {
            list.scrollToPosition(position);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Texts of the views with this id in the list's rows, scrolled through to its end as a user does. */
    public static List<String> rowTexts(RecyclerView list, int id) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        // The item count is read again on every pass, so rows that paging adds during the scroll
        // are included. Rows without the id are left out.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView text = scrolledTo(list, i).itemView.findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** Waits for the list's first page of 20, scrolls once to its end and waits until it holds count rows. */
    public static void pagedToEnd(RecyclerView list, int count) throws InterruptedException {
        Idle.until(() -> list.getAdapter().getItemCount() > 20);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // The count must match exactly. Ending with more rows than count never ends the wait.
        Idle.until(() -> list.getAdapter().getItemCount() == count);
    }

    /** The collections list on screen, paged to its end: all count collections, the last not the progress row. */
    public static RecyclerView pagedCollections(MainActivity activity, int count) throws InterruptedException {
        RecyclerView list = find(screen(activity).getView(), RecyclerView.class);
        pagedToEnd(list, count);
        // Both are checked in one pass, so the count and the last row's type belong to the same
        // state. Type 0 is taken as a collection row, not the progress row.
        Idle.until(() -> list.getAdapter().getItemCount() == count && list.getAdapter().getItemViewType(count - 1) == 0);
        return list;
    }

    /** The first shown view of this type under root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        // The search is depth-first in child order and skips hidden subtrees.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first text view with this id under root that shows this text, or null. */
    public static View find(View root, int id, String text) {
        // Unlike the search by type, this one ignores visibility.
        if (root.getId() == id && root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), id, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The clickable row (or tab) around the view with this id that shows this text, or null. */
    public static View row(View root, int id, String text) {
        View view = root == null ? null : find(root, id, text);
        // Walks up parents to the first one with a click listener. It returns null when root is
        // null or no view shows the text.
        while (view != null && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the list row or tab that shows this text in a view with this id. */
    public static void tap(View root, int id, String text) {
        // Fails with a NullPointerException when no such row exists.
        row(root, id, text).performClick();
        settle();
    }

    /** The page of the pager that is in view. */
    public static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // ViewPager moves pages by scrollX, so the page in view has its left edge at scrollX.
            // For example, with 720 px pages, page 2 sits at left 1440 when scrollX is 1440.
            if (page.getLeft() == pager.getScrollX()) {
                return page;
            }
        }
        throw new AssertionError("no page in view");
    }

    /** A new account, made by the app; returns the stand-in's record of it. */
    public static ApiServer.User newUser(Context context) throws InterruptedException {
        AtomicBoolean created = new AtomicBoolean();
        UserSession.getInstance(context).createNewUser(created::set, context);
        Idle.until(created::get);
        // The user is looked up by the id the session now holds.
        return TestPatephoneApplication.server.user(UserSession.getInstance(context).getUserId());
    }

    /** The user's list with this name (listened, favorites, history) as the stand-in keeps it. */
    public static List<Integer> playlist(ApiServer.User user, String name) {
        return user.playlists.getOrDefault(name, Collections.emptyList());
    }

    /** Whether the stand-in was asked for a path that starts so. */
    public static boolean requested(String pathPrefix) {
        return TestPatephoneApplication.server.requests.stream()
                .anyMatch(r -> String.valueOf(r.get("path")).startsWith(pathPrefix));
    }

    /** No call of the app's API client is under way or waiting, and nothing is due on the main looper. */
    public static boolean apiIdle() {
        // The API proxy's invocation handler holds its Retrofit in the field this$0, read here by
        // reflection to reach the OkHttp dispatcher.
        Retrofit retrofit = ReflectionHelpers.getField(Proxy.getInvocationHandler(ApiClient.getInstance().getApi()), "this$0");
        Dispatcher calls = ((OkHttpClient) retrofit.callFactory()).dispatcher();
        // An answered call whose callback still waits on the main looper counts as busy.
        return calls.runningCallsCount() + calls.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** Whether the stand-in was asked for one of these images. */
    public static boolean asked(List<Image> images) {
        List<String> paths = images.stream().map(i -> URI.create(i.getUrl()).getPath()).collect(Collectors.toList());
        return TestPatephoneApplication.server.requests.stream().anyMatch(r -> paths.contains(r.get("path")));
    }

    /** The pages (p) of each request to this path the stand-in took since the mark, in order. */
    public static List<Integer> pagesAsked(int from, String path) {
        List<Map<String, Object>> requests = TestPatephoneApplication.server.requests;
        List<Integer> pages = new ArrayList<>();
        // from is an index into the request list, taken earlier as its size. Only requests after
        // it are read.
        for (Map<String, Object> request : requests.subList(from, requests.size())) {
            if (path.equals(request.get("path"))) {
                // A request without p fails to parse here.
                pages.add(Integer.parseInt(String.valueOf(((Map<?, ?>) request.get("query")).get("p"))));
            }
        }
        return pages;
    }

    /** A filter for these broadcast actions. */
    public static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        return filter;
    }

    /** The intent the app starts the download service with to download this book. */
    public static Intent download(Book book) {
        return new Intent(RuntimeEnvironment.getApplication(), DownloadManager.class).setAction("dlmgr.download")
                .putExtra("dlmgr.book", book);
    }

    /** The next download the activity started the download service with, or null. */
    public static Intent startedDownloadOrNull(MainActivity activity) {
        // getNextStartedService removes each intent it returns, so skipped intents are gone for
        // later calls.
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; ) {
            if ("dlmgr.download".equals(started.getAction())) {
                return started;
            }
        }
        return null;
    }

    /** The next download the activity started the download service with; fails if there is none. */
    public static Intent startedDownload(MainActivity activity) {
        Intent started = startedDownloadOrNull(activity);
        if (started == null) {
            throw new AssertionError("no download started");
        }
        return started;
    }

    /** Runs the download service as the system does: until it stops itself, then destroys it. */
    public static void runDownload(Intent intent) throws Exception {
        // startCommand passes flags 0 and start id 1.
        ServiceController<DownloadManager> service = Robolectric.buildService(DownloadManager.class, intent)
                .create().startCommand(0, 1);
        Idle.until(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    /**
     * Runs PlayerService with each intent the app started it with: in this service, or in one made
     * with the first such intent when there is none yet. Returns the service (null if none yet).
     */
    public static ServiceController<PlayerService> runPlayer(ServiceController<PlayerService> service) {
        // Every started intent is consumed. Intents for other components, or with no component,
        // are dropped.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (started.getComponent() == null
                    || !PlayerService.class.getName().equals(started.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                // The service is built with the first player intent. Each intent, that first one
                // included, is then delivered through startCommand.
                service = Robolectric.buildService(PlayerService.class, started).create();
            }
            service.withIntent(started).startCommand(0, 1);
        }
        return service;
    }

    /** Destroys the service a test started, if it started one. */
    public static void destroy(ServiceController<?> service) {
        if (service != null) {
            service.destroy();
        }
    }
}

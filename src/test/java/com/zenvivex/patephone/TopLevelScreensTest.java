/*
 * Drives MainActivity through its top-level screens (home, catalog, search, My books and settings)
 * and checks that each one shows what the API server returns. Expected lists come from the app's
 * own ApiService, called synchronously on the test thread, so the assertions follow the server's
 * data. Only the search result title is fixed text.
 */
package com.zenvivex.patephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.api.ApiService;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.Genre;
import com.zenvivex.patephone.infrastructure.model.UserSession;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.catalog.CatalogFragment;
import com.zenvivex.patephone.ui.mybooks.MyBooksPagerFragment;
import com.zenvivex.patephone.ui.profile.ProfileSettingsFragment;
import com.zenvivex.patephone.ui.search.SearchTabsFragment;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class TopLevelScreensTest {
    /**
     * This is the same singleton client the app uses, so the expected lists pass through the same
     * server and parsing as the screens.
     */
    private final ApiService api = ApiClient.getInstance().getApi();

    @Test
    public void eachTopLevelScreenOpensFromMainActivityFilledFromStandIn() throws Exception {
        MainActivity activity = Ui.start();
        AtomicBoolean created = new AtomicBoolean();
        // Account creation starts here but is only awaited just before settings opens, so it runs
        // while the other screens load. The settings check needs the user id it produces.
        UserSession.getInstance(activity).createNewUser(created::set, activity);
        View root = activity.getWindow().getDecorView();

        List<String> editorsChoice = api.getEditorsChoiceBooks(0).execute().body().getBooks().stream()
                .map(Book::getTitle).collect(Collectors.toList());
        // The list fills after the app's call is answered, so the test waits for at least three
        // shown titles before comparing the first three with the server's order.
        Idle.until(() -> Ui.texts(root, R.id.book_title).size() >= 3);
        assertEquals(editorsChoice.subList(0, 3), Ui.texts(root, R.id.book_title).subList(0, 3));

        Ui.menu(activity, R.id.menu_catalog);
        assertTrue(Ui.screen(activity) instanceof CatalogFragment);
        // A page size of 999 asks for every genre in one page, so the shown labels can be compared
        // with the whole list exactly.
        List<String> genres = api.getGenres(0, 999).execute().body().getGenres().stream()
                .map(Genre::getName).collect(Collectors.toList());
        Idle.until(() -> Ui.texts(root, R.id.label_title).equals(genres));
        assertEquals(activity.getString(R.string.menu_catalog), activity.getSupportActionBar().getTitle().toString());

        Ui.menu(activity, R.id.menu_search);
        assertTrue(Ui.screen(activity) instanceof SearchTabsFragment);
        Ui.query(activity, "harbour", true);
        Idle.until(() -> Ui.texts(root, R.id.book_title).contains("The Silent Harbour"));

        Ui.menu(activity, R.id.menu_my_books);
        assertTrue(Ui.screen(activity) instanceof MyBooksPagerFragment);
        // My books is a pager of exactly four pages.
        assertEquals(4, Ui.find(root, ViewPager.class).getAdapter().getCount());

        Idle.until(created::get);
        Ui.menu(activity, R.id.action_settings);
        assertTrue(Ui.screen(activity) instanceof ProfileSettingsFragment);
        // The server's record for the newly created user gives the merchant id, which the settings
        // summary must contain.
        String merchantId = TestPatephoneApplication.server.user(UserSession.getInstance(activity).getUserId()).merchantId;
        CharSequence summary = ((PreferenceFragmentCompat) Ui.screen(activity))
                .findPreference(activity.getString(R.string.pref_merchant_id)).getSummary();
        assertTrue(summary.toString().contains(merchantId));
    }
}

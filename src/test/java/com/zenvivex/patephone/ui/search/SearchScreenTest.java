package com.zenvivex.patephone.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.zenvivex.patephone.Idle;
import com.zenvivex.patephone.R;
import com.zenvivex.patephone.Ui;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.book.BookFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The search screen from the toolbar: typing searches by prefix, submitting searches in full, each
 * tab from its own endpoint of the stand-in (data.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SearchScreenTest {
    private static final int BOOKS = 0;
    private static final int AUTHORS = 1;
    private static final int READERS = 2;

    @Test
    public void typingAndSubmittingFillTheThreeTabsAndSearchWorksAfterComingBack() throws Exception {
        MainActivity activity = Ui.start();
        Ui.menu(activity, R.id.menu_search);
        String nothingFound = activity.getString(R.string.nothing_found);

        // Typing "lind": prefix of Vera Lindqvist's last name, so her books and herself, no reader.
        Ui.query(activity, "lind", false);
        Idle.until(() -> texts(activity, BOOKS, R.id.book_title)
                .equals(Arrays.asList("The Silent Harbour", "Salt and Shadows")));
        Idle.until(() -> texts(activity, AUTHORS, R.id.author_name_label)
                .equals(Collections.singletonList("Vera\nLindqvist")));
        assertEquals(Collections.singletonList("2 books"), texts(activity, AUTHORS, R.id.number_of_books_label));
        assertEquals(Arrays.asList("The Silent Harbour", "Salt and Shadows"), texts(activity, AUTHORS, R.id.book_title));
        tab(activity, "Readers");
        Idle.until(() -> texts(activity, READERS, R.id.state_message_label).equals(Collections.singletonList(nothingFound)));

        // "weiss" typed: prefix of reader Anton Weiss's last name; submitted in full: "lina hart".
        Ui.query(activity, "weiss", false);
        Idle.until(() -> texts(activity, READERS, R.id.author_name_label)
                .equals(Collections.singletonList("Anton\nWeiss")));
        assertEquals(Collections.singletonList("8 books"), texts(activity, READERS, R.id.number_of_books_label));
        Ui.query(activity, "lina hart", true);
        Idle.until(() -> texts(activity, READERS, R.id.author_name_label)
                .equals(Collections.singletonList("Lina\nHart")));

        // No title starts with "harbour" (typed), one contains it (submitted).
        tab(activity, "Books");
        Ui.query(activity, "harbour", false);
        Idle.until(() -> texts(activity, BOOKS, R.id.state_message_label).equals(Collections.singletonList(nothingFound)));
        Ui.query(activity, "harbour", true);
        Idle.until(() -> texts(activity, BOOKS, R.id.book_title)
                .equals(Collections.singletonList("The Silent Harbour")));

        Ui.tap(page(activity, BOOKS).getView(), R.id.book_title, "The Silent Harbour");
        assertTrue(Ui.screen(activity) instanceof BookFragment);

        Ui.back(activity);
        assertEquals(activity.getString(R.string.menu_search), activity.getSupportActionBar().getTitle().toString());
        assertTrue(Ui.screen(activity) instanceof SearchTabsFragment);
        Ui.query(activity, "the glass", false);
        Idle.until(() -> texts(activity, BOOKS, R.id.book_title)
                .equals(Collections.singletonList("The Glass Key Affair")));
    }

    /** Taps the tab with this title. */
    private static void tab(MainActivity activity, String title) {
        Ui.tap(Ui.screen(activity).getView().findViewById(R.id.sliding_tabs), android.R.id.text1, title);
    }

    private static Fragment page(MainActivity activity, int position) {
        return Ui.screen(activity).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.search_pager + ":" + position);
    }

    private static List<String> texts(MainActivity activity, int position, int id) {
        Fragment page = page(activity, position);
        return page == null || page.getView() == null ? Collections.emptyList() : Ui.texts(page.getView(), id);
    }
}

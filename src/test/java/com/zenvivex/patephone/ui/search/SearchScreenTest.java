package com.zenvivex.patephone.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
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
        query(activity, "lind", false);
        Idle.until(() -> texts(activity, BOOKS, R.id.book_title)
                .equals(Arrays.asList("The Silent Harbour", "Salt and Shadows")));
        Idle.until(() -> texts(activity, AUTHORS, R.id.author_name_label)
                .equals(Collections.singletonList("Vera\nLindqvist")));
        assertEquals(Collections.singletonList("2 books"), texts(activity, AUTHORS, R.id.number_of_books_label));
        assertEquals(Arrays.asList("The Silent Harbour", "Salt and Shadows"), texts(activity, AUTHORS, R.id.book_title));
        tab(activity, "Readers");
        Idle.until(() -> texts(activity, READERS, R.id.state_message_label).equals(Collections.singletonList(nothingFound)));

        // "weiss" typed: prefix of reader Anton Weiss's last name; submitted in full: "lina hart".
        query(activity, "weiss", false);
        Idle.until(() -> texts(activity, READERS, R.id.author_name_label)
                .equals(Collections.singletonList("Anton\nWeiss")));
        assertEquals(Collections.singletonList("8 books"), texts(activity, READERS, R.id.number_of_books_label));
        query(activity, "lina hart", true);
        Idle.until(() -> texts(activity, READERS, R.id.author_name_label)
                .equals(Collections.singletonList("Lina\nHart")));

        // No title starts with "harbour" (typed), one contains it (submitted).
        tab(activity, "Books");
        query(activity, "harbour", false);
        Idle.until(() -> texts(activity, BOOKS, R.id.state_message_label).equals(Collections.singletonList(nothingFound)));
        query(activity, "harbour", true);
        Idle.until(() -> texts(activity, BOOKS, R.id.book_title)
                .equals(Collections.singletonList("The Silent Harbour")));

        tap(page(activity, BOOKS).getView(), R.id.book_title, "The Silent Harbour");
        assertTrue(Ui.screen(activity) instanceof BookFragment);

        back(activity);
        assertTrue(Ui.screen(activity) instanceof SearchTabsFragment);
        query(activity, "the glass", false);
        Idle.until(() -> texts(activity, BOOKS, R.id.book_title)
                .equals(Collections.singletonList("The Glass Key Affair")));
    }

    private static void query(MainActivity activity, String text, boolean submit) {
        Ui.find(activity.findViewById(R.id.toolbar), SearchView.class).setQuery(text, submit);
    }

    /** Taps the tab with this title. */
    private static void tab(MainActivity activity, String title) {
        tap(Ui.screen(activity).getView().findViewById(R.id.sliding_tabs), android.R.id.text1, title);
    }

    private static Fragment page(MainActivity activity, int position) {
        return Ui.screen(activity).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.search_pager + ":" + position);
    }

    private static List<String> texts(MainActivity activity, int position, int id) {
        Fragment page = page(activity, position);
        return page == null || page.getView() == null ? Collections.emptyList() : Ui.texts(page.getView(), id);
    }

    /** Taps the list row or tab that shows this text in a view with this id. */
    private static void tap(View root, int id, String text) {
        View view = find(root, id, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View root, int id, String text) {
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

    private static void back(MainActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.menu_search), activity.getSupportActionBar().getTitle().toString());
    }
}

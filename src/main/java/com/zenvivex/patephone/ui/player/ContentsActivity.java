package com.zenvivex.patephone.ui.player;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.ContentsPagerAdapter;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.ChaptersResponse;

/**
 * Contents of the book shown in the player: the table of contents and the bookmarks as two tabs.
 * Started by PlayerFragment with the extras "contents" (ChaptersResponse, null when the chapters
 * are not loaded) and "book". Picking an entry seeks the player there and closes this screen.
 */
public class ContentsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contents);

        // contents may be null; it is passed on as is, and the contents tab then shows its empty
        // message.
        ChaptersResponse contents = (ChaptersResponse) getIntent().getSerializableExtra("contents");
        Book book = (Book) getIntent().getSerializableExtra("book");
        // Without a book the screen keeps its default title.
        if (book != null) {
            setTitle(book.getTitle());
        }

        ViewPager pager = findViewById(R.id.contents_pager);
        pager.setAdapter(new ContentsPagerAdapter(getSupportFragmentManager(), this, contents, book));
    }
}

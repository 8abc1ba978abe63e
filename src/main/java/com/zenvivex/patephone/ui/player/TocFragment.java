package com.zenvivex.patephone.ui.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.Chapter;
import com.zenvivex.patephone.infrastructure.model.ChaptersResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Table of contents of a book. The chapters come from the "contents" argument, which is absent
 * when the player has not loaded them; then the empty message is shown. A tap on a chapter sends
 * "player.seek" to PlayerService with the chapter start and closes the contents screen.
 */
public class TocFragment extends Fragment {

    private Book book;
    /**
     * Starts empty, so with no arguments or no chapters the list stays empty and the empty message
     * shows.
     */
    private List<Chapter> chapters = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            book = (Book) args.getSerializable("book");
            ChaptersResponse contents = (ChaptersResponse) args.getSerializable("contents");
            if (contents != null && contents.getChapters() != null) {
                chapters = contents.getChapters();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_toc, container, false);

        RecyclerView list = view.findViewById(R.id.toc_list);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // book may be null; taps then send nothing.
        ContentsEntryAdapter adapter = new ContentsEntryAdapter(this, book);
        for (Chapter chapter : chapters) {
            // Milliseconds are cut to whole seconds: a chapter at 90500 ms seeks to 90 s.
            adapter.add(chapter.getName(), chapter.getTimeMillis() / 1000L);
        }
        list.setAdapter(adapter);

        view.findViewById(R.id.toc_empty).setVisibility(chapters.isEmpty() ? View.VISIBLE : View.GONE);

        return view;
    }
}

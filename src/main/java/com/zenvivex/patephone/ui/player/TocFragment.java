package com.zenvivex.patephone.ui.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.Chapter;
import com.zenvivex.patephone.infrastructure.model.ChaptersResponse;
import com.zenvivex.patephone.infrastructure.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Table of contents of a book. The chapters come from the "contents" argument, which is absent
 * when the player has not loaded them; then the empty message is shown. A tap on a chapter sends
 * "player.seek" to PlayerService with the chapter start and closes the contents screen.
 */
public class TocFragment extends Fragment {

    private Book book;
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
        list.setAdapter(new ChapterAdapter());

        view.findViewById(R.id.toc_empty).setVisibility(chapters.isEmpty() ? View.VISIBLE : View.GONE);

        return view;
    }

    private void onChapterClicked(Chapter chapter) {
        FragmentActivity activity = getActivity();
        if (activity == null || book == null) {
            return;
        }
        Intent seek = new Intent("player.command");
        seek.putExtra("player.command", "player.seek");
        seek.putExtra("book", book);
        seek.putExtra("seconds", chapter.getTimeMillis() / 1000L);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(seek);

        activity.finish();
    }

    private class ChapterAdapter extends RecyclerView.Adapter<EntryViewHolder> {

        @NonNull
        @Override
        public EntryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_contents_entry, parent, false);
            return new EntryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull EntryViewHolder holder, int position) {
            Chapter chapter = chapters.get(position);
            holder.title.setText(chapter.getName());
            holder.time.setText(AppUtils.formatDuration((int) (chapter.getTimeMillis() / 1000L)));
            holder.itemView.setOnClickListener(v -> onChapterClicked(chapter));
        }

        @Override
        public int getItemCount() {
            return chapters.size();
        }
    }

    private static class EntryViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView time;

        EntryViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.entry_title);
            time = itemView.findViewById(R.id.entry_time);
        }
    }
}

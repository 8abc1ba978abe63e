/*
 * Holds parallel lists of row titles and positions in seconds. TocFragment and BookmarksFragment
 * fill it through add before attaching it, and each row shows its title and formatted time. A tap
 * broadcasts a local "player.seek" command with the book and the position, then finishes the
 * hosting activity.
 */
package com.zenvivex.patephone.ui.player;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the contents screen (chapters or bookmarks): a title and a position. A tap sends
 * "player.seek" to PlayerService with that position and closes the contents screen.
 */
class ContentsEntryAdapter extends RecyclerView.Adapter<ContentsEntryAdapter.EntryViewHolder> {
    private final Fragment fragment;
    private final Book book;
    /**
     * titles and positions are parallel: index i of each describes row i. add is their only
     * writer, so the two lists always have equal length.
     */
    private final List<String> titles = new ArrayList<>();
    private final List<Long> positions = new ArrayList<>();

    ContentsEntryAdapter(Fragment fragment, Book book) {
        this.fragment = fragment;
        this.book = book;
    }

    /**
     * add sends no change notification, so entries must be added before the adapter is attached to
     * a list.
     */
    void add(String title, long seconds) {
        titles.add(title);
        positions.add(seconds);
    }

    @NonNull
    @Override
    public EntryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contents_entry, parent, false);
        return new EntryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EntryViewHolder holder, int position) {
        long seconds = positions.get(position);
        holder.title.setText(titles.get(position));
        // formatDuration takes an int. The positions come from whole-second ints or from chapter
        // milliseconds divided by 1000.
        holder.time.setText(AppUtils.formatDuration((int) seconds));
        // The listener is replaced on every bind, so a recycled row seeks to its current position
        // rather than the one it showed before.
        holder.itemView.setOnClickListener(v -> seek(seconds));
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    private void seek(long seconds) {
        FragmentActivity activity = fragment.getActivity();
        // A detached fragment has no activity, and without a book the command could not name what
        // to seek. In either case the tap does nothing.
        if (activity == null || book == null) {
            return;
        }
        // The action and the "player.command" extra share the same string. LocalBroadcastManager
        // delivers the broadcast only to receivers registered in this app's process.
        Intent seek = new Intent("player.command");
        seek.putExtra("player.command", "player.seek");
        seek.putExtra("book", book);
        seek.putExtra("seconds", seconds);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(seek);

        // Finishing the contents activity returns to the player screen after the seek is sent.
        activity.finish();
    }

    static class EntryViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView time;

        EntryViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.entry_title);
            time = itemView.findViewById(R.id.entry_time);
        }
    }
}

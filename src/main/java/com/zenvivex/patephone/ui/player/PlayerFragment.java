/*
 * Runs the full-screen player for one book. It reads the book from the fragment arguments in
 * onCreate, builds the controls in onViewCreated, and talks to the playback service almost only
 * through local broadcasts. User actions go out as "player.command" broadcasts or as start intents
 * to PlayerService and DownloadManager. Receivers registered in onViewCreated feed play state,
 * position, duration, sleep timer, download and subscription changes back into the views. Starting
 * playback first passes an access check that may fetch an auth token, show a subscription dialog
 * or reload the book from the API. The callbacks share the fields book, chapters, durationSeconds,
 * positionSeconds and seeking.
 */
package com.zenvivex.patephone.ui.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.billing.AdsManager;
import com.zenvivex.patephone.infrastructure.cache.BookStorage;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.BookResponse;
import com.zenvivex.patephone.infrastructure.model.ChaptersResponse;
import com.zenvivex.patephone.infrastructure.model.Chapter;
import com.zenvivex.patephone.infrastructure.model.Image;
import com.zenvivex.patephone.infrastructure.model.UserSession;
import com.zenvivex.patephone.infrastructure.downloads.DownloadManager;
import com.zenvivex.patephone.infrastructure.storage.BookmarkDatabase;
import com.zenvivex.patephone.infrastructure.storage.ProgressStore;
import com.zenvivex.patephone.infrastructure.util.Analytics;
import com.zenvivex.patephone.infrastructure.util.AppUtils;
import com.zenvivex.patephone.infrastructure.util.BillingManager;
import com.zenvivex.patephone.infrastructure.util.FontCache;
import com.zenvivex.patephone.infrastructure.util.ImageSelector;
import com.zenvivex.patephone.infrastructure.util.Prefs;
import com.zenvivex.patephone.infrastructure.player.PlayerService;
import com.zenvivex.patephone.ui.profile.FirstAdsInfoDialog;
import com.zenvivex.patephone.ui.profile.TrialInfoDialogFragment;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;
import com.zenvivex.patephone.ui.widgets.LoadingIndicator;
import com.google.android.exoplayer2.Player;
import com.squareup.picasso.Picasso;

import junit.framework.Assert;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Build it through newInstance, because onCreate asserts that the arguments hold a book under
 * "arg-book". An instance without that entry fails as soon as it is created.
 */
public class PlayerFragment extends Fragment {

    public static final String TAG = PlayerFragment.class.getSimpleName();

    private View adsLoadingIndicator;
    private Button adInfoButton;

    /**
     * Set in onCreate from the arguments, and replaced by loadBookData only when the API returns a
     * non-null book. After onCreate returns it is therefore never null, and every click handler
     * and receiver reads it without a check.
     */
    private Book book;

    /**
     * Stays null until fetchChapters gets a successful body whose isSuccess is true.
     * updateChapterLabel and updateChapterButtons treat null as "no chapters", and
     * onChaptersClicked passes it on unchanged.
     */
    private ChaptersResponse chapters = null;

    /**
     * Whole seconds. It starts from the book's duration and is later overwritten by
     * playerDurationChanged broadcasts, or by position broadcasts that carry duration_seconds.
     */
    private int durationSeconds;
    /**
     * Whole seconds. It starts from the progress saved in ProgressStore and is then overwritten by
     * each playerPositionChanged broadcast.
     */
    private int positionSeconds;

    /**
     * True while the user drags the seek bar. Position broadcasts then update only the fields and
     * not the views, so the thumb is not pulled away from the finger.
     */
    private boolean seeking;
    /**
     * Set in onPause and cleared in onResume. While it is true, showTrialDialog does nothing.
     */
    private boolean paused = false;

    private ImageButton previousChapterButton;
    private ImageButton nextChapterButton;
    private ImageButton chaptersButton;
    private CustomFontTextView currentChapterLabel;
    private TextView currentTimeView;
    private TextView remainTimeView;
    private SeekBar progressSeekBar;
    private ImageButton playToggleButton;
    private ImageButton timerImageButton;
    private Button timerButton;
    /**
     * A LoadingIndicator used as the download button. It shows a numeric state and a download
     * progress value that the click handler and downloadReceiver set.
     */
    private LoadingIndicator downloadButton;

    /**
     * Puts the start flag and the book into the arguments bundle. A null book is simply left out,
     * and onCreate's assertion then fails for that instance.
     */
    public static PlayerFragment newInstance(Book book, boolean startPlayback) {
        PlayerFragment playerFragment = new PlayerFragment();
        Bundle args = new Bundle();
        args.putBoolean("arg-startPlayback", startPlayback);
        if (book != null) {
            args.putSerializable("arg-book", book);
        }
        playerFragment.setArguments(args);
        return playerFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        float toolbarElevation = getResources().getDimensionPixelSize(R.dimen.headerbar_elevation);

        ViewCompat.setElevation(view.findViewById(R.id.player_toolbar), toolbarElevation);

        // The root view passes each touch and hover event to its own handlers and then reports it
        // as consumed. This stops the events at this view instead of handing them back to its
        // parent.
        view.setOnTouchListener(PlayerFragment::passTouchToView);
        view.setOnHoverListener(PlayerFragment::passHoverToView);
        view.findViewById(R.id.back_button).setOnClickListener(this::onBackClicked);

        chaptersButton = view.findViewById(R.id.chapters_button);
        chaptersButton.setOnClickListener(this::onChaptersClicked);

        adsLoadingIndicator = view.findViewById(R.id.ads_loading_indicator);

        adInfoButton = view.findViewById(R.id.button_ad_info);

        Typeface tf = FontCache.loadTypeface(view.getContext(), "PTSans-Regular.ttf");
        adInfoButton.setTypeface(tf);
        adInfoButton.setOnClickListener(this::onAdInfoClicked);

        previousChapterButton = view.findViewById(R.id.previous_chapter);
        attachPressTint(previousChapterButton);
        previousChapterButton.setOnClickListener(this::onPreviousChapterClicked);
        nextChapterButton = view.findViewById(R.id.next_chapter);
        attachPressTint(nextChapterButton);
        nextChapterButton.setOnClickListener(this::onNextChapterClicked);

        ImageButton backward = view.findViewById(R.id.backward);
        attachPressTint(backward);
        backward.setOnClickListener(PlayerFragment::onSkipBackClicked);

        ImageButton forward = view.findViewById(R.id.forward);
        attachPressTint(forward);
        forward.setOnClickListener(PlayerFragment::onSkipForwardClicked);

        CustomFontTextView speedButton = view.findViewById(R.id.button_speed);
        speedButton.setOnClickListener(this::onSpeedClicked);
        // The fractional part of the speed picks one of three formats: none uses fract_0, exactly
        // 0.5 uses fract_1, and any other fraction uses fract_2. For 1.25 the fraction is 0.25, so
        // fract_2 is used; for 1.5 it is fract_1; for 2.0 it is fract_0.
        float speed = Prefs.getSpeed(getActivity());
        float speedFract = speed - (int) speed;
        int fmt = R.string.player_speed_fract_0;
        if (speedFract > 0.0f) {
            fmt = speedFract == 0.5f ? R.string.player_speed_fract_1 : R.string.player_speed_fract_2;
        }
        speedButton.setText(getString(fmt, speed));

        downloadButton = view.findViewById(R.id.button_download);
        // getColor(int, Theme) exists from API 23 on. Older versions fall back to the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            downloadButton.setTintColor(getResources().getColor(R.color.download_button_player_color, null));
            downloadButton.setDarkColor(getResources().getColor(R.color.download_button_player_dark_color, null));
        } else {
            downloadButton.setTintColor(getResources().getColor(R.color.download_button_player_color));
            downloadButton.setDarkColor(getResources().getColor(R.color.download_button_player_dark_color));
        }
        downloadButton.setOnClickListener(this::onDownloadClicked);

        progressSeekBar = view.findViewById(R.id.progress_seekbar);
        // toProgress holds the last value the user dragged to, or -1 when nothing is pending. A
        // touch that starts and stops tracking without moving the thumb therefore sends no seek.
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int toProgress = -1;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user changes made during tracking update the labels. setProgress calls from
                // position broadcasts arrive with fromUser false and are ignored here.
                if (fromUser) {
                    if (seeking) {
                        toProgress = progress;

                        currentTimeView.setText(AppUtils.formatDuration(toProgress));
                        // The remaining-time label is left as it is while the duration is unknown,
                        // meaning zero or less. For a duration of 3600 and a drag to 600, it shows
                        // 3000 seconds remaining.
                        if (durationSeconds > 0) {
                            remainTimeView.setText(AppUtils.formatDuration(durationSeconds - toProgress));
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The dragged position is written to ProgressStore for this book. It is also
                // broadcast as a player.seek command that carries the book and the seconds as a
                // long, the same extra type that the skip buttons use.
                seeking = false;
                if (toProgress >= 0) {
                    ProgressStore.getInstance().setPlayProgress(book.getBookId(), toProgress);
                    Intent seek = new Intent("player.command");
                    seek.putExtra("player.command", "player.seek");
                    seek.putExtra("book", book);
                    seek.putExtra("seconds", (long) toProgress);
                    LocalBroadcastManager.getInstance(seekBar.getContext()).sendBroadcast(seek);

                    currentTimeView.setText(AppUtils.formatDuration(toProgress));
                    if (durationSeconds > 0) {
                        remainTimeView.setText(AppUtils.formatDuration(durationSeconds - toProgress));
                    }
                    // Reset so that the next stop without a drag sends nothing.
                    toProgress = -1;
                }
            }
        });
        currentChapterLabel = view.findViewById(R.id.current_chapter_label);
        currentTimeView = view.findViewById(R.id.current_time);
        remainTimeView = view.findViewById(R.id.remain_time);
        playToggleButton = view.findViewById(R.id.play_toggle);
        attachPressTint(playToggleButton);
        playToggleButton.setOnClickListener(this::onPlayClicked);
        timerImageButton = view.findViewById(R.id.button_timer_image);
        timerImageButton.setOnClickListener(this::onTimerImageClicked);
        timerButton = view.findViewById(R.id.button_timer);

        Typeface booktypeface = FontCache.loadTypeface(getActivity(), "PTSans-Regular.ttf");
        timerButton.setTypeface(booktypeface);
        timerButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        timerButton.setOnClickListener(this::onTimerClicked);
        ImageButton shareButton = view.findViewById(R.id.button_share);
        shareButton.setOnClickListener(this::onShareClicked);
        ImageButton bookmarkButton = view.findViewById(R.id.button_bookmark);
        bookmarkButton.setOnClickListener(this::onBookmarkClicked);

        // The cover is picked from the book's images using the screen width in pixels. When
        // nothing is returned, Picasso is not called and the image view keeps what the layout
        // gives it.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        ImageView bookImage = view.findViewById(R.id.image);
        Image cover = ImageSelector.findImageForWidth(book.getImages(), screenWidth);
        if (cover != null) {
            Picasso.get()
                .load(cover.getUrl())
                .placeholder(R.drawable.no_cover)
                .fit().centerCrop()
                .into(bookImage);
        }

        // Seeds the seek bar before any broadcast from the player arrives. With a duration of 3600
        // and a stored progress of 600, the bar gets max 3600 and progress 600, and the labels
        // show 600 seconds elapsed and 3000 remaining.
        durationSeconds = book.getDuration();
        positionSeconds = ProgressStore.getInstance().getPlayProgress(book.getBookId());
        progressSeekBar.setMax(durationSeconds);
        progressSeekBar.setProgress(positionSeconds);
        remainTimeView.setText(AppUtils.formatDuration(durationSeconds - positionSeconds));
        currentTimeView.setText(AppUtils.formatDuration(positionSeconds));

        Bundle extras = getArguments();
        Assert.assertNotNull(extras);
        // needLoad is true for a book that is not streamable. startPlayback then fetches the book
        // from the API once before it sends the play intent.
        startPlayback(extras.getBoolean("arg-startPlayback", false), !book.isStreamable(getActivity()));

        int downloadState = book.getDownloadState(view.getContext());
        downloadButton.setState(downloadState);
        downloadButton.setProgress(ProgressStore.getInstance().getDownloadProgress(book.getBookId()));

        // Each of the four registrations here has a matching unregister call in onDestroy.
        IntentFilter psFilter = new IntentFilter();
        psFilter.addAction("playerServiceStarted");
        psFilter.addAction("playerStateChanged");
        psFilter.addAction("playerPositionChanged");
        psFilter.addAction("playerDurationChanged");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playerStateReceiver, psFilter);

        // Init timer & it's handler
        IntentFilter timerFilter = new IntentFilter();
        timerFilter.addAction("playerTimerChanged");
        timerFilter.addAction("playerTimerReached");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(timerReceiver, timerFilter);

        int bookId = book.getBookId();
        IntentFilter filter = new IntentFilter();
        // DownloadManager builds the progress and finished action names from the book id. This
        // receiver therefore only hears about this book's download.
        filter.addAction(DownloadManager.progressAction(bookId));
        filter.addAction(DownloadManager.finishedAction(bookId));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, filter);

        IntentFilter subFilter = new IntentFilter();
        subFilter.addAction("subs_state_changed");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(subsReceiver, subFilter);

        // Marks this book as the current one in BookStorage each time the view is created.
        BookStorage.getInstance().saveCurrent(book, getActivity());

        // Chapters are requested only for a book that is streamable or free. Otherwise chapters
        // stays null and updateChapterButtons below hides the chapter buttons.
        if (book.isStreamable(getActivity()) || book.isFreeAvailable()) {
            fetchChapters();
        }

        // Reads the sleep timer directly, because timer broadcasts only report later changes.
        updateTimerView(PlayerService.getSleepTimer());

        updateAdsButton();
        updateChapterLabel();
        updateChapterButtons();

        CustomFontTextView bookTitle = view.findViewById(R.id.title_label);
        bookTitle.setText(book.getTitle());
    }

    /**
     * Hands the event to the view's own handler and returns true whatever that handler returns.
     */
    static private boolean passTouchToView(View view, MotionEvent event) {
        view.onTouchEvent(event);
        return true;
    }

    static private boolean passHoverToView(View view, MotionEvent event) {
        view.onHoverEvent(event);
        return true;
    }

    private void onBackClicked(View view) {
        // Leaves the player by popping the fragment back stack.
        getFragmentManager().popBackStack();
    }

    private void onChaptersClicked(View view) {
        // The chapters extra may still be null if fetchChapters has not finished or did not
        // succeed.
        Intent intent = new Intent(getActivity(), ContentsActivity.class);
        intent.putExtra("contents", chapters);
        intent.putExtra("book", book);
        startActivity(intent);
    }

    private void onAdInfoClicked(View view) {
        // Site accounts get the subscription dialog as a suggestion; all other accounts get the
        // remove-ads dialog for this book's SKU.
        UserSession user = UserSession.getInstance(getActivity());
        if (user.isSiteAccount()) {
            showSubscriptionDialog(true);
        } else {
            showRemoveAdsDialog();
        }
    }

    private void onPreviousChapterClicked(View view) {
        // Sends player.prev_chapter with the book. The button is visible only once chapters are
        // known, as decided in updateChapterButtons.
        Intent intent = new Intent("player.command");
        intent.putExtra("player.command", "player.prev_chapter");
        intent.putExtra("book", book);
        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
    }

    private void onNextChapterClicked(View view) {
        // Sends player.next_chapter with the book, under the same visibility rule as the
        // previous-chapter button.
        Intent intent = new Intent("player.command");
        intent.putExtra("player.command", "player.next_chapter");
        intent.putExtra("book", book);
        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
    }

    /**
     * Static because it uses no fragment state. It sends a player.skip with -30 seconds as a long
     * and no book.
     */
    static private void onSkipBackClicked(View view) {
        Intent intent = new Intent("player.command");
        intent.putExtra("player.command", "player.skip");
        intent.putExtra("seconds", -30L);
        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
    }

    /**
     * The mirror of onSkipBackClicked: a player.skip with +30 seconds as a long.
     */
    static private void onSkipForwardClicked(View view) {
        Intent intent = new Intent("player.command");
        intent.putExtra("player.command", "player.skip");
        intent.putExtra("seconds", 30L);
        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
    }

    private void onSpeedClicked(View view) {
        // Steps the stored speed by 0.25 and wraps any value above 3.0 back to 0.5. From 2.75 the
        // next press gives 3.0, and from 3.0 it gives 0.5. The new value is saved, labelled with
        // the same format choice as in onViewCreated, and broadcast as player.speed.
        float speed = Prefs.getSpeed(getActivity());
        speed += .25f;
        if (speed > 3f)
            speed = 0.5f;
        Prefs.setSpeed(speed, getActivity());
        float speedFract = speed - (int) speed;
        int fmt = R.string.player_speed_fract_0;
        if (speedFract > 0.0f) {
            fmt = speedFract == 0.5f ? R.string.player_speed_fract_1 : R.string.player_speed_fract_2;
        }

        // The cast holds because this listener is set only on the speed button.
        CustomFontTextView speedButton = (CustomFontTextView) view;
        speedButton.setText(getString(fmt, speed));
        Intent intent = new Intent("player.command");
        intent.putExtra("player.command", "player.speed");
        intent.putExtra("speed", speed);
        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
    }

    private void onDownloadClicked(View view) {
        UserSession user = UserSession.getInstance(view.getContext());
        // Without full access, suggest a subscription instead of downloading.
        if (!user.isSubscriptionActive() && !book.isPurchased()) {
            Analytics.trackDownloadAction("nothing", "Player screen");
            // Clearing the shared flag means onActivityResult will not request a rewarded ad after
            // a purchase started from this suggestion dialog.
            AppUtils.loggedIn = false;
            showSubscriptionDialog(true);
            return;
        }
        Analytics.trackDownloadAction(book.isPurchased() ? "purchased" : "subscription",
                "Player screen");

        int download_state = book.getDownloadState(view.getContext());
        // States 0 and 3 start a download, and state 1 sends the download intent again and
        // switches the button to 3. Any other state does nothing.
        switch (download_state) {
            case 0:
            case 3: {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                // A download starts only for a streamable book when the network check passes. If
                // either fails, the button is left in its current state.
                if (book.isStreamable(activity) && AppUtils.isNetworkAvailable(true, activity)) {
                    UserSession session = UserSession.getInstance(activity);
                    if (!session.isSubscriptionActive() && !book.isPurchased()) {
                        return;
                    }

                    Intent intent = new Intent(activity, DownloadManager.class);
                    intent.setAction("dlmgr.download");
                    intent.putExtra("dlmgr.book", book);

                    activity.startService(intent);

                    // The button switches to state 1 at once with the last stored progress, rather
                    // than waiting for the first progress broadcast.
                    int progress = ProgressStore.getInstance().getDownloadProgress(book.getBookId());
                    downloadButton.setState(1);
                    downloadButton.setProgress(progress);
                }
                break;
            }

            case 1: {
                // Sends dlmgr.download for this book again and sets the button to state 3 without
                // waiting for any reply from the service.
                Intent intent = new Intent(getActivity(), DownloadManager.class);
                intent.setAction("dlmgr.download");
                intent.putExtra("dlmgr.book", book);
                view.getContext().startService(intent);

                downloadButton.setState(3);
                break;
            }
        }
    }

    private void onPlayClicked(View view) {
        // Asks for playback with playWhenReady true and no access check.
        // ContextCompat.startForegroundService uses startForegroundService on API 26 and later and
        // startService below that.
        Intent intent = new Intent(getActivity(), PlayerService.class);
        intent.setAction("player.play");
        intent.putExtra("book", book);
        intent.putExtra("playWhenReady", true);
        ContextCompat.startForegroundService(getActivity(), intent);
    }

    private void onTimerImageClicked(View view) {
        // The icon and the countdown text open the same screen; updateTimerView decides which of
        // the two is visible.
        startActivity(new Intent(getActivity(), TimerActivity.class));
    }

    private void onTimerClicked(View view) {
        startActivity(new Intent(getActivity(), TimerActivity.class));
    }

    private void onShareClicked(View view) {
        // With an author name, the subject is the author followed by the title in guillemets, for
        // example Author «Title»; without one, it is the bare title. The text is the share link
        // format filled with the book id.
        String authorName = book.getAuthorNames(getActivity());
        String title = authorName != null
                ? authorName + " \u00ab" + book.getTitle() + "\u00bb"
                : book.getTitle();
        Intent shareIntent = new Intent();
        shareIntent.setType("text/plain");
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link_format, book.getBookId()));
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_to)));
    }

    private void onBookmarkClicked(View view) {
        // The position is read from the seek bar when the dialog opens. The bookmark therefore
        // keeps that value even if playback moves on before Save is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_bookmark, null);
        EditText bookmarkNameEditText = dialogView.findViewById(R.id.bookmark_name);
        int position = progressSeekBar.getProgress();
        builder.setTitle(R.string.add_bookmark)
            .setView(dialogView)
            .setPositiveButton(R.string.save, (dialog, id) -> saveBookmark(bookmarkNameEditText, position, dialog, id))
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private void saveBookmark(EditText bookmarkNameEditText, final int position, DialogInterface dialog, int id) {
        // A blank or whitespace-only name is saved as "* * *". The insert runs on a new thread,
        // and the toast appears at once without waiting for it to finish.
        String bookmarkName = bookmarkNameEditText.getText().toString().trim();
        if (bookmarkName.length() == 0) {
            bookmarkName = "* * *";
        }
        final String name = bookmarkName;
        final Context context = getActivity().getApplicationContext();
        Thread bookmarkSaver = new Thread(() -> storeBookmark(context, name, position));

        bookmarkSaver.start();
        Toast.makeText(getActivity(), R.string.bookmark_added, Toast.LENGTH_SHORT).show();
    }

    private void storeBookmark(Context context, String name, int progress) {
        // Lowers the priority of this worker thread only.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // The application context is taken before the thread starts, since the fragment may already
        // be detached by the time it runs.
        BookmarkDatabase bookmarkDatabase = new BookmarkDatabase(context);
        // book is read on the worker thread, so the bookmark uses whatever book the field holds at
        // that moment.
        bookmarkDatabase.insertBookmark(name, progress, book.getBookId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        Assert.assertNotNull(extras);
        book = (Book) extras.getSerializable("arg-book");

        Assert.assertNotNull(book);
    }

    @Override
    public void onDestroy() {
        FragmentActivity owner = getActivity();
        LocalBroadcastManager.getInstance(owner).unregisterReceiver(playerStateReceiver);
        LocalBroadcastManager.getInstance(owner).unregisterReceiver(timerReceiver);
        LocalBroadcastManager.getInstance(owner).unregisterReceiver(downloadReceiver);
        LocalBroadcastManager.getInstance(owner).unregisterReceiver(subsReceiver);
        LocalBroadcastManager.getInstance(owner).unregisterReceiver(adRewardedReceiver);
        super.onDestroy();
    }

    private void updateChapterLabel() {
        // Converts the position to milliseconds for findChapterIndex, so 125 seconds looks up
        // 125000. An index of -1 or a null chapter leaves the label unchanged.
        if (this.chapters != null) {
            long timestampMillis = positionSeconds * 1000;
            int chapterIndex = this.chapters.findChapterIndex(timestampMillis);
            if (chapterIndex != -1) {
                Chapter chapter = this.chapters.getChapter(chapterIndex);
                if (chapter != null) {
                    currentChapterLabel.setText(chapter.getName());
                }
            }
        }
    }

    private void requestRewardedAd() {
        // Does nothing once the fragment is detached. If the rewarded ad is already loaded it is
        // shown at once. Otherwise the chapters button is disabled, the spinner is shown and
        // adRewardedReceiver waits for ads_manager_rewarded_loaded while AdsManager loads.
        FragmentActivity owner = getActivity();
        if (owner == null) {
            return;
        }

        AdsManager adsManager = AdsManager.getInstance();
        if (adsManager.isRewardedLoaded()) {
            adsManager.showAdOrNotify(true);
        } else {
            chaptersButton.setEnabled(false);
            adsLoadingIndicator.setVisibility(View.VISIBLE);
            LocalBroadcastManager.getInstance(owner).registerReceiver(adRewardedReceiver,
                    new IntentFilter("ads_manager_rewarded_loaded"));
            adsManager.loadAds(true, false);
        }
    }

    /**
     * Fires once per request, because it restores the chapters button, hides the spinner and
     * unregisters itself. The ad is shown only if AdsManager reports it loaded at that moment.
     */
    private final BroadcastReceiver adRewardedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adsLoadingIndicator.setVisibility(View.GONE);
            chaptersButton.setEnabled(true);

            LocalBroadcastManager.getInstance(context).unregisterReceiver(adRewardedReceiver);

            AdsManager adsManager = AdsManager.getInstance();
            if (adsManager.isRewardedLoaded()) {
                adsManager.showAdOrNotify(true);
            }
        }
    };

    /**
     * A progress broadcast sets the value from dlmgr.progress, or 0 when the extra is absent. A
     * finished broadcast sets state 2 when dlmgr.dlst is true and state 0 otherwise.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action names are rebuilt from the current book id for each broadcast and
            // compared with the incoming action.
            int bookId = book.getBookId();

            if (DownloadManager.progressAction(bookId).equals(action)) {
                if (downloadButton != null) {
                    int progress = intent.getIntExtra("dlmgr.progress", 0);
                    downloadButton.setProgress(progress);
                }
            } else if (DownloadManager.finishedAction(bookId).equals(action)) {
                if (downloadButton == null) {
                    return;
                }

                if (intent.getBooleanExtra("dlmgr.dlst", false)) {
                    downloadButton.setState(2);
                } else {
                    downloadButton.setState(0);
                }
            }
        }
    };

    /**
     * Decides whether playback may start. Without access and without an auth token, it first
     * authenticates and then, if that succeeded, calls this method again with the same flags.
     * Without access but with a token, a requested start turns into the subscription dialog and
     * the player is only prepared, not played.
     */
    private void startPlayback(boolean start, boolean needLoad) {
        Context ctx = getActivity();
        if (ctx == null) {
            return;
        }

        UserSession user = UserSession.getInstance(ctx);
        boolean hasAccess = user.isSubscriptionActive()
                || book.isPurchased() || book.isFreeAvailable();
        // fetchToken runs asynchronously. On failure, startPlaybackWithFlags drops the call, so
        // the player is neither started nor prepared.
        if (!hasAccess && !(user.getAdToken() != null)) {
            final boolean startRequested = start;
            UserSession.getInstance(ctx).fetchToken(success -> startPlaybackWithFlags(startRequested, needLoad, success), ctx);
            return;
        }

        // For a start request without access, the dialog opens and the service is still sent
        // playWhenReady false. The dialog's "not now" button later sends its own play request.
        if (start && !hasAccess) {
            showSubscriptionDialog(false);
            start = false;
        }

        // loadBookData runs its continuation whether it succeeds or fails. The second pass then
        // runs with needLoad false, so the book is fetched at most once along this chain.
        if (needLoad && !book.isStreamable(getActivity())) {
            final boolean startAfterLoad = start;
            loadBookData(() -> startPlaybackAfterLoad(startAfterLoad));
        } else {
            // Only this path sets playerIgnoreBook. onPlayClicked and the dialog's "not now"
            // button send the play intent without it.
            Intent intent = new Intent(getActivity(), PlayerService.class);
            intent.setAction("player.play");
            intent.putExtra("book", book);
            intent.putExtra("playWhenReady", start);
            intent.putExtra("playerIgnoreBook", true);
            ContextCompat.startForegroundService(getActivity(), intent);
        }
    }

    private void startPlaybackWithFlags(boolean start, boolean needLoad, boolean success) {
        // The retry happens only after a successful token fetch.
        if (success) {
            startPlayback(start, needLoad);
        }
    }

    private void startPlaybackAfterLoad(boolean start) {
        startPlayback(start, false);
    }

    private void showSubscriptionDialog(final boolean suggestion) {
        // suggestion is true when called from the download or ad-info button and false when a
        // playback start was blocked. It sets the analytics label, whether loggedIn is set, and
        // whether "not now" starts playback.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }

        boolean isSiteUser = UserSession.getInstance(activity).isSiteAccount();
        // Site accounts get the activate-subscription title and an open-website button; other
        // accounts get the full-access title and a start-free button.
        int title = isSiteUser ? R.string.title_activate_subscription : R.string.get_full_access_dialog_title;
        int positiveBtn = isSiteUser ? R.string.open_website : R.string.full_access_start_free_button;

        String action = suggestion ? "Player download button" : "Player start";
        Analytics.trackFullAccessAction(action, "Show");

        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(getString(title));
        dialog.setMessage(getString(R.string.get_full_access_dialog_message));
        // Not cancelable, so the back key and taps outside do not close it, and only the two
        // buttons do.
        dialog.setCancelable(false);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(positiveBtn), (dialogInterface, which) -> {
                    dialogInterface.dismiss();

                    if (isSiteUser) {
                        Analytics.trackFullAccessAction(action, "Open website");
                        Uri address = Uri.parse("https://audiobook-site.example");
                        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, address);
                        startActivity(openUrlIntent);
                    } else {
                        // Only a blocked playback start sets loggedIn. onActivityResult for
                        // request 1003 then clears the flag and requests a rewarded ad 300 ms
                        // later.
                        if (!suggestion) AppUtils.loggedIn = true;
                        Analytics.trackFullAccessAction(action, "Start for free");
                        AppUtils.buySubscription(activity, "Subscription suggestion dialog");
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.not_now),
                (dialogInterface, which) -> {
                    Analytics.trackFullAccessAction(action, "Dismiss");
                    dialogInterface.dismiss();

                    // After a blocked start, "not now" still starts playback with playWhenReady
                    // true. When the dialog was a suggestion, the button only closes it.
                    if (!suggestion) {
                        Intent intent = new Intent(activity, PlayerService.class);
                        intent.setAction("player.play");
                        intent.putExtra("book", book);
                        intent.putExtra("playWhenReady", true);
                        ContextCompat.startForegroundService(activity, intent);
                    }
                });

        dialog.show();
    }

    private void fetchChapters() {

        ApiClient.getInstance().getApi().getBookChapters(book.getBookId())
                .enqueue(new Callback<ChaptersResponse>() {
                    @Override
                    public void onResponse(Call<ChaptersResponse> call, Response<ChaptersResponse> response) {
                        if (response.isSuccessful()) {
                            ChaptersResponse chaptersResponse = response.body();
                            if (chaptersResponse != null && chaptersResponse.isSuccess()) {
                                chapters = chaptersResponse;

                                FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    Intent intent = new Intent("player.command");
                                    intent.putExtra("player.command", "player.set_chapters");
                                    intent.putExtra("book", book);
                                    intent.putExtra("chapters", chapters);
                                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                                    updateChapterLabel();
                                }
                            }
                        }
                        updateChapterButtons();
                    }

                    @Override
                    public void onFailure(Call<ChaptersResponse> call, Throwable t) {
                        updateChapterButtons();
                    }
                });
    }

    private void updateChapterButtons() {
        // A null response, a null list and an empty list all count as no chapters. INVISIBLE,
        // unlike GONE, keeps the buttons' space in the layout.
        if (chapters == null ||
                chapters.getChapters() == null ||
                chapters.getChapters().size() <= 0) {
            previousChapterButton.setVisibility(View.INVISIBLE);
            nextChapterButton.setVisibility(View.INVISIBLE);
        } else {
            previousChapterButton.setVisibility(View.VISIBLE);
            nextChapterButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateTimerView(long timerTimestamp) {
        // Treats the value as milliseconds and shows whole minutes and seconds; 3725000 gives 3725
        // seconds, shown as 62 minutes and 5 seconds. Zero or a negative value, including
        // timerReceiver's -1 default, hides the text and shows the icon.
        if (timerTimestamp > 0) {
            long seconds = timerTimestamp / 1000;
            int minutes = (int) (seconds / 60);
            int leftSeconds = (int) (seconds % 60);
            timerButton.setText(getString(R.string.timer_format, minutes, leftSeconds));
            timerButton.setVisibility(View.VISIBLE);
            timerImageButton.setVisibility(View.GONE);
        } else {
            timerButton.setVisibility(View.GONE);
            timerButton.setText(null);
            timerImageButton.setVisibility(View.VISIBLE);
        }
    }

    private void loadBookData(BookDataCallback next) {
        // Replaces book only when the fragment is attached and the body has a book, then asks
        // BillingManager for that book's price. next runs after a success, an unsuccessful
        // response or a failure alike, so the caller always continues.
        ApiClient.getInstance().getApi().getBook(Integer.toString(book.getBookId()))
                .enqueue(new Callback<BookResponse>() {
                    @Override
                    public void onResponse(Call<BookResponse> call, Response<BookResponse> response) {
                        if (response.isSuccessful()) {
                            BookResponse bookResponse = response.body();
                            Activity activity = getActivity();
                            if (activity != null && bookResponse != null && bookResponse.getBook() != null) {
                                book = bookResponse.getBook();

                                // The per-book SKU is the package name, ".book." and the id; for
                                // package a.b and book 42 it is a.b.book.42.
                                String sku = activity.getPackageName() + ".book." + book.getBookId();
                                BillingManager.getInstance().getPrice(sku, activity);
                            }
                        }
                        if (next != null) {
                            next.onBookDataLoaded();
                        }
                    }

                    @Override
                    public void onFailure(Call<BookResponse> call, Throwable t) {
                        if (next != null) {
                            next.onBookDataLoaded();
                        }
                    }
                });
    }

    private final BroadcastReceiver playerStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("playerStateChanged".equals(action)) {
                // A missing playerState reads as idle, and a missing playWhenReady reads as true.
                int state = intent.getIntExtra("playerState", Player.STATE_IDLE);
                boolean playWhenReady = intent.getBooleanExtra("playWhenReady", true);
                // Ended, idle, and ready-but-not-playing show the play icon. Every other state,
                // such as buffering or ready with playWhenReady, shows pause.
                if (state == Player.STATE_ENDED || state == Player.STATE_IDLE || (state == Player.STATE_READY && !playWhenReady)) {
                    playToggleButton.setImageResource(R.drawable.ic_player_play);
                    playToggleButton.setContentDescription(getString(R.string.play));
                    // For a book that is not streamable, state 4 offers the trial dialog.
                    // showTrialDialog does nothing while the fragment is paused.
                    if (state == 4 && !book.isStreamable(context)) {
                        showTrialDialog();
                    }
                } else {
                    playToggleButton.setImageResource(R.drawable.ic_player_pause);
                    playToggleButton.setContentDescription(getString(R.string.pause));
                }

            } else if ("playerPositionChanged".equals(action)) {
                long seconds = intent.getLongExtra("seconds", 0);
                // The duration is updated here only when the broadcast carries duration_seconds.
                if (intent.hasExtra("duration_seconds")) {
                    durationSeconds = (int) intent.getLongExtra("duration_seconds", 0);
                }

                positionSeconds = (int) seconds;

                // While the user drags, the fields still change but the views are left to the
                // seek-bar listener.
                if (!seeking) {
                    currentTimeView.setText(AppUtils.formatDuration(positionSeconds));
                    progressSeekBar.setProgress(positionSeconds);
                    if (durationSeconds > 0) {
                        remainTimeView.setText(AppUtils.formatDuration(durationSeconds - positionSeconds));
                    }
                    updateChapterLabel();
                }
            } else if ("playerDurationChanged".equals(action)) {
                durationSeconds = (int) intent.getLongExtra("seconds", 0);
                // With a duration of zero or less, the bar's max becomes the current position, so
                // the thumb sits at the end, and the remaining time shows zero. With position 200
                // and duration 0, the max becomes 200.
                if (durationSeconds > 0) {
                    progressSeekBar.setMax(durationSeconds);
                    remainTimeView.setText(AppUtils.formatDuration(durationSeconds - positionSeconds));
                } else {
                    progressSeekBar.setMax(positionSeconds);
                    remainTimeView.setText(AppUtils.formatDuration(0));
                }
            } else if ("playerServiceStarted".equals(action)) {
                // Sets the play or pause icon from playerPlaying, which reads as false when it is
                // missing.
                boolean playing = intent.getBooleanExtra("playerPlaying", false);
                if (playing) {
                    playToggleButton.setImageResource(R.drawable.ic_player_pause);
                    playToggleButton.setContentDescription(getString(R.string.pause));
                } else {
                    playToggleButton.setImageResource(R.drawable.ic_player_play);
                    playToggleButton.setContentDescription(getString(R.string.play));
                }
            }
        }
    };

    private final BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Both actions carry playerTimerTimestamp. A missing extra reads as -1, which hides
            // the countdown.
            if (!"playerTimerChanged".equals(action)
                    && !"playerTimerReached".equals(action)) {
                return;
            }

            long timerTimestamp = intent.getLongExtra("playerTimerTimestamp", -1);
            updateTimerView(timerTimestamp);
        }
    };

    /**
     * The continuation for loadBookData. It is called once per fetch, whether or not the fetch
     * succeeded.
     */
    private interface BookDataCallback {
        void onBookDataLoaded();
    }

    private void showTrialDialog() {
        // Does nothing between onPause and onResume. Any exception from show() is swallowed, and
        // the dialog is then not shown.
        if (paused) return;

        String sku = getActivity().getPackageName() + ".book." + book.getBookId();
        Bundle bundle = new Bundle();
        bundle.putString("sku", sku);

        TrialInfoDialogFragment fragment = new TrialInfoDialogFragment();
        fragment.setArguments(bundle);
        try {
            fragment.show(getChildFragmentManager(), "TRIAL_FRAGMENT");
        } catch (Throwable ignored) {
        }
    }

    private void showRemoveAdsDialog() {
        // Opens the remove-ads dialog with this screen's analytics label and the same per-book SKU
        // that loadBookData uses. Any exception from show() is swallowed.
        String sku = getActivity().getPackageName() + ".book." + book.getBookId();
        FirstAdsInfoDialog fragment = FirstAdsInfoDialog
                .newInstance("Player remove ads button", true, sku);
        try {
            fragment.show(getChildFragmentManager(), "FIRST_ADS_FRAGMENT");
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onPause() {
        // Raises the flag that blocks showTrialDialog.
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        // Each return to the foreground rereads the sleep timer and the access state that decides
        // the remove-ads button, for example after TimerActivity closes.
        super.onResume();

        updateTimerView(PlayerService.getSleepTimer());
        paused = false;

        updateAdsButton();
    }

    private static void attachPressTint(ImageButton button) {
        // Replaces any earlier touch listener on the button with the press tint.
        button.setOnTouchListener(PlayerFragment::tintOnTouch);
    }

    /**
     * Tints the icon on press and clears the tint on release or on a cancelled gesture. It returns
     * false so that the click listener still fires.
     */
    private static boolean tintOnTouch(View view, MotionEvent event) {
        ImageButton button = (ImageButton) view;
        switch (event.getAction()) {
            // brand_blue_button is drawn with SRC_ATOP, so only the icon's opaque pixels take the
            // color.
            case MotionEvent.ACTION_DOWN: {
                Drawable drawable = button.getDrawable();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    drawable.setColorFilter(
                        button.getResources().getColor(R.color.brand_blue_button, null),
                        PorterDuff.Mode.SRC_ATOP);
                } else {
                    drawable.setColorFilter(
                        button.getResources().getColor(R.color.brand_blue_button),
                        PorterDuff.Mode.SRC_ATOP);
                }
                button.invalidate();
                break;
            }
            // Moving the finger off the button does not clear the tint; only an up or cancel event
            // does.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Drawable drawable = button.getDrawable();
                drawable.clearColorFilter();
                button.invalidate();
                break;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1003 is handled here, and every code still reaches the superclass. The
        // result goes to BillingManager; if loggedIn was set, it is cleared and a rewarded ad is
        // requested 300 ms later on the main thread.
        if (requestCode == 1003) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity == null) {
                return;
            }

            BillingManager.getInstance().handlePurchaseResult(resultCode, data, activity, "Player screen");

            if (AppUtils.loggedIn) {
                AppUtils.loggedIn = false;
                Handler handler = new Handler();
                handler.postDelayed(this::requestRewardedAd, 300);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private final BroadcastReceiver subsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any subscription change reloads the book so that the purchased and free flags are
            // current. It then refreshes the ads button, which happens even when the reload fails.
            loadBookData(this::refreshAds);
        }

        private void refreshAds() {
            updateAdsButton();
        }
    };

    private void updateAdsButton() {
        // Returns early while the button has not been found yet.
        if (adInfoButton == null) {
            return;
        }

        // The remove-ads button is shown only when the user has no active subscription and the
        // book is neither purchased nor free; otherwise it is GONE.
        boolean buttonVisible = UserSession.getInstance(getActivity()).isSubscriptionActive()
                || book.isPurchased() || book.isFreeAvailable();
        if (!buttonVisible) {
            adInfoButton.setText(R.string.player_ads_button_remove_ads);
            adInfoButton.setVisibility(View.VISIBLE);
        } else {
            adInfoButton.setVisibility(View.GONE);
        }
    }
}

/*
 * Runs audiobook playback as a media browser service. It builds one ExoPlayer instance per book,
 * reading from a downloaded file, a downloaded HLS playlist or a network HLS stream, and mirrors
 * the player's state into a MediaSessionCompat, a foreground notification and local broadcasts.
 * Commands arrive through the session callback (media keys, car and other controllers), through
 * onStartCommand intents and through a local "player.command" broadcast, and most of them end in
 * playBook, playOrPause, the seek helpers or stopPlayback. These share the current book, its
 * chapters, the player, a per-book stream cache, the prepared flag and two audio focus flags.
 * While playing, a one-second tick stores progress, records stats, counts down the static sleep
 * timer and checks whether an ad should pause playback.
 */
package com.zenvivex.patephone.infrastructure.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.billing.AdsManager;
import com.zenvivex.patephone.infrastructure.cache.BookStorage;
import com.zenvivex.patephone.infrastructure.cache.ListenedBookCache;
import com.zenvivex.patephone.infrastructure.cache.LocalBookCache;
import com.zenvivex.patephone.infrastructure.headset.HeadsetReceiver;
import com.zenvivex.patephone.infrastructure.model.Book;
import com.zenvivex.patephone.infrastructure.model.BookResponse;
import com.zenvivex.patephone.infrastructure.model.ChaptersResponse;
import com.zenvivex.patephone.infrastructure.model.Image;
import com.zenvivex.patephone.infrastructure.model.ProgressResponse;
import com.zenvivex.patephone.infrastructure.model.UserSession;
import com.zenvivex.patephone.infrastructure.storage.ProgressStore;
import com.zenvivex.patephone.infrastructure.util.Analytics;
import com.zenvivex.patephone.infrastructure.util.AppUtils;
import com.zenvivex.patephone.infrastructure.util.ClientValidator;
import com.zenvivex.patephone.infrastructure.util.ImageSelector;
import com.zenvivex.patephone.infrastructure.util.Prefs;
import com.zenvivex.patephone.ui.MainActivity;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Playback service. Does all the interaction with store and ExoPlayer
 */
public class PlayerService extends MediaBrowserServiceCompat
        implements AudioManager.OnAudioFocusChangeListener, Player.EventListener {

    /**
     * Null whenever no book is loaded. playBook creates a fresh instance and stopPlayback releases
     * and nulls it, so most callers check for null before using it.
     */
    private SimpleExoPlayer player;
    private androidx.core.app.NotificationCompat.Builder notificationBuilder;
    /**
     * The current book. playBook, reloadBook and the session's onPlay set it. stopPlayback keeps
     * it, so a later play key or command can restart the same book.
     */
    private Book book;
    /**
     * Chapter list for the current book. It arrives only through the "player.set_chapters"
     * command, playBook drops it when a different book starts, and seekChapter does nothing while
     * it is null or empty.
     */
    private ChaptersResponse chapters;
    /**
     * True only while the player.seekTo call inside seekTo runs. onProgressTick skips its position
     * broadcast while it is set.
     */
    private volatile boolean seeking;
    /**
     * Remaining sleep time in milliseconds, with -1 meaning no timer. Being static, it lives as
     * long as the process and not just one service instance. Each progress tick subtracts 1000.
     */
    private static long sleepTimerMillis = -1L;
    /**
     * Created in onCreate. acquireWifiLock and releaseWifiLock check isHeld first, so repeated
     * play and pause calls do not stack acquisitions.
     */
    private WifiManager.WifiLock wifiLock;
    private MediaSessionCompat mediaSession;
    private Handler mainHandler;
    /**
     * Number of player errors already retried in a row. onPlayerError retries while it is below 2.
     * It is reset to 0 when the player becomes ready, when playBook starts and in stopPlayback.
     */
    private int errorCount = 0;
    /**
     * The repeating progress tick. It is non-null from startProgressUpdates until
     * cancelProgressUpdates, which uses it to remove the pending post from handler.
     */
    private Runnable progressRunnable;
    private HeadsetReceiver headsetReceiver;
    /**
     * Set only when the player reaches STATE_READY. It is cleared when a book is built or the
     * player is released. playOrPause and a focus gain will not start playback before it is set.
     */
    private boolean prepared = false;

    private final NoOpMediaSourceListener mediaSourceListener = new NoOpMediaSourceListener();

    /**
     * Runs the one-second progress ticks. cancelProgressUpdates removes pending ticks from this
     * handler only.
     */
    private final Handler handler = new Handler();

    /**
     * Stats store whose type follows the subscription state. updatePlayerMode replaces it when
     * that state changes, and getPlayerStatus records into it.
     */
    private StatsDatabase statsDatabase;
    /**
     * Kept so stopPlayback can abandon the same request on Android O and later. requestAudioFocus
     * replaces it on each request.
     */
    private AudioFocusRequest audioFocusRequest;
    private AudioManager audioManager;
    private AudioAttributes audioAttributes;
    /**
     * Stream cache for the current book. playBook opens it for network playback only, and
     * stopPlayback or the next network playBook releases it.
     */
    private Cache cache;

    private NotificationManager notificationManager;
    /**
     * Latest cover bitmap loaded by startForegroundWithCover. It is used both as the
     * notification's large icon and as session artwork. It stays null until a load succeeds and
     * becomes null again after a load fails.
     */
    private Bitmap cover = null;
    // Picasso keeps only a weak reference to its target, so the cover's target is held here.
    private Target coverTarget;

    /**
     * True when a focus gain should resume playback. It is set when playback starts and on a focus
     * loss that paused playing audio. A user pause, stopPlayback, the end of the book, and a
     * ready-and-paused state not caused by focus loss all clear it.
     */
    private boolean resumeAfterFocus = false;

    // set while playback is paused by an audio focus loss, so that resumeAfterFocus is kept
    private boolean transientFocusLoss = false;

    /**
     * Rebuilds session metadata when the cover art preference changes, so artwork is added or
     * dropped without waiting for the next notification update.
     */
    private final BroadcastReceiver metadataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMetadata();
        }
    };



    /**
     * On a subscription state change, refetches the current book from the server so newly unlocked
     * streaming or a purchase is applied.
     */
    private final BroadcastReceiver refreshBookReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadBook();
        }
    };

    /**
     * Pauses when audio is about to become noisy, but only if player.getPlayWhenReady() holds. Otherwise the call
     * would toggle playback on.
     */
    private final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (player != null && player.getPlayWhenReady()) {
                playOrPause(true);
            }
        }
    };


    /**
     * On a car connection event, refreshes both book caches for browsing. If something is playing
     * without an active subscription, it pauses and publishes an error state with a
     * premium-required code and message.
     */
    private final BroadcastReceiver carConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UserSession session;
            // Only "media_connected" is acted on. Any other status, including a missing extra, is
            // ignored.
            String status = intent.getStringExtra("media_connection_status");
            if ("media_connected".equals(status)) {
                loadBookCaches();
                if (player != null && player.getPlayWhenReady()) {
                    session = UserSession.getInstance(PlayerService.this);
                    if (!session.isSubscriptionActive()) {
                        playOrPause(true);
                        // The action set matches the one onPlayerStateChanged publishes, so
                        // controllers keep the same buttons alongside the error.
                        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
                        builder.setActions(PlaybackStateCompat.ACTION_REWIND |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_FAST_FORWARD |
                                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH);
                        builder.setState(PlaybackStateCompat.STATE_ERROR, (player != null) ? player.getCurrentPosition() : 0, 1f);
                        builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED, getString(R.string.no_car_playback_with_ads));
                        mediaSession.setPlaybackState(builder.build());
                    }
                }
            }
        }
    };

    /**
     * Starts loading both book caches with no completion callback. It runs at start when the
     * listened cache is empty and when a car connects.
     */
    private void loadBookCaches() {
        ListenedBookCache.getInstance().loadBooks(this, null);
        LocalBookCache.getInstance().loadBooks(this, null);
    }

    /**
     * Handles local "player.command" broadcasts by the command extra of the same name, and a
     * missing extra is ignored. An unknown command is answered with a "playerServiceStarted"
     * broadcast carrying whether playback is on, so senders can use it as a status query.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("player.command");
            if (command == null) {
                return;
            }
            if ("player.skip".equals(command) || "player.skip_backward".equals(command)) {
                // Both skip commands read a signed seconds extra, so a backward skip sends a
                // negative value, and zero is ignored. The seek is posted to mainHandler and
                // clamped in seekRelative.
                long seconds = intent.getLongExtra("seconds", 0);
                if (seconds != 0) {
                    mainHandler.post(() -> seekRelative(seconds));
                }
            } else if ("player.speed".equals(command)) {
                if (player != null) {
                    // Speed defaults to 1 when the extra is absent. Pitch stays at 1.
                    float speed = intent.getFloatExtra("speed", 1);
                    PlaybackParameters params = new PlaybackParameters(speed, 1);
                    player.setPlaybackParameters(params);
                }
            } else if ("player.seek".equals(command)) {
                // Seconds become milliseconds for the player, for example 90 becomes 90000.
                long seconds = intent.getLongExtra("seconds", 0);
                // While playing, this seeks and keeps playback on. Otherwise the position is
                // stored for the book named in the intent, so it is restored when that book is
                // played, and it is also applied to the player if one exists.
                if (player != null && player.getPlayWhenReady()) {
                    mainHandler.post(() -> {
                        seekTo(seconds * 1000L);
                        if (!player.getPlayWhenReady()) {
                            playOrPause(true);
                        }
                    });
                } else {
                    Book book = (Book) intent.getSerializableExtra("book");
                    ProgressStore.getInstance().setPlayProgress(book.getBookId(), (int) seconds);
                    if (player != null) {
                        mainHandler.post(() -> seekTo(seconds * 1000L));
                    }
                }
            } else if ("player.stop".equals(command)) {
                stopPlayback(true);
            } else if ("player.force_pause".equals(command)) {
                if (player != null && player.getPlayWhenReady()) {
                    playOrPause(true);
                }
            } else if ("player.play_pause_toggle".equals(command)) {
                playOrPause(true);
            } else if ("player.set_chapters".equals(command)) {
                // Chapters are accepted only for the book currently loaded, compared by id. A list
                // for another book is dropped.
                Book book = (Book) intent.getSerializableExtra("book");
                ChaptersResponse chapters = (ChaptersResponse) intent.getSerializableExtra("chapters");
                if (PlayerService.this.book == null || book == null || chapters == null) {
                    return;
                }
                if (PlayerService.this.book.getBookId() == book.getBookId()) {
                    PlayerService.this.chapters = chapters;
                }
            } else if ("player.next_chapter".equals(command)) {
                nextChapter();
            } else if ("player.prev_chapter".equals(command)) {
                previousChapter();
            } else {
                Intent playerStartedIntent = new Intent("playerServiceStarted");
                boolean playing = player != null && player.getPlayWhenReady();
                playerStartedIntent.putExtra("playerPlaying", playing);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(PlayerService.this).sendBroadcast(playerStartedIntent);
            }
        }
    };

    /**
     * Asks the service to stop when the app's task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The listened cache is filled once at start if it is empty, so browsing and search have
        // books to offer.
        if (ListenedBookCache.getInstance().readBooks(this).size() == 0) {
            loadBookCaches();
        }

        // All three system receivers registered here (headset, becoming noisy, car status) are
        // unregistered in onDestroy.
        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headsetReceiver = new HeadsetReceiver();
        registerReceiver(headsetReceiver, headsetFilter);

        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, filter);

        mainHandler = new Handler(getMainLooper());

        Context context = getApplicationContext();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Full Wi-Fi mode keeps the radio on while streaming. The lock is held only from reaching
        // ready-and-playing until a pause, stop or end.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "pf_player_lock");

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later, a notification posted with "player_channel" needs this channel
        // to exist, so it is created here before startForegroundWithCover can run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // These attributes also go into the focus request in requestAudioFocus. On older
            // releases they stay null and are not used.
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            //define the importance level of the notification
            String name = getString(R.string.app_name);
            String description = getString(R.string.player_notifications_channel_description);
            // Low importance with no sound, lights, vibration or badge keeps the persistent player
            // notification silent.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("player_channel", name,
                    importance);

            // Configure the notification channel.
            mChannel.setDescription(description);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setSound(null, audioAttributes);
            mChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mediaSession = new MediaSessionCompat(this, "MediaSession");
        // Both flags let the session receive media buttons and transport controls from the system
        // and from controllers.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {

            // Handler and counter used to count play/pause presses inside a 700 ms window. Both
            // are used only by this callback.
            private final Handler handler = new Handler();
            private final AtomicInteger pressCount = new AtomicInteger();

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                    // Only key-down events of the recognized codes are handled here. Key-up events
                    // and other codes go to the default handling at the end.
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (isMediaKeyCode(event.getKeyCode())) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (event.getKeyCode()) {
                                // The first press schedules dispatch after 700 ms, and later
                                // presses only raise the count, so presses inside that window
                                // count as one gesture. Two presses go to the next chapter, three
                                // to the previous chapter, and any other count toggles playback.
                                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                case KeyEvent.KEYCODE_HEADSETHOOK:
                                    if (pressCount.get() == 0) {
                                        handler.postDelayed(this::dispatchMediaKeyPresses, 700);
                                    }
                                    pressCount.addAndGet(1);
                                    return true;
                                // Play restarts the current book through playBook, which rebuilds
                                // the player and seeks to the stored position. With no book it
                                // falls back to the default handling.
                                case KeyEvent.KEYCODE_MEDIA_PLAY:
                                    if (book != null) {
                                        playBook(book, true);
                                        return true;
                                    }
                                    break;
                                // Pause acts only while playing, because playOrPause would
                                // otherwise start playback.
                                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                    if (player != null && player.getPlayWhenReady()) {
                                        playOrPause(true);
                                        return true;
                                    }
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_NEXT:
                                    nextChapter();
                                    return true;
                                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                    previousChapter();
                                    return true;
                            }
                        }
                    }
                }
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            // Example: presses at 0, 200 and 400 ms leave a count of 3 when this runs at 700 ms,
            // so the previous chapter is chosen. The count is then reset for the next gesture.
            private void dispatchMediaKeyPresses() {
                if (pressCount.get() == 2) {
                    nextChapter();
                } else if (pressCount.get() == 3) {
                    previousChapter();
                } else {
                    playOrPause(true);
                }
                pressCount.set(0);
            }

            // With no book in memory, the saved current book is loaded first. If none is saved,
            // the play request is ignored.
            @Override
            public void onPlay() {
                if (book == null) {
                    BookStorage bookStorage = BookStorage.getInstance();
                    book = bookStorage.loadCurrent(PlayerService.this);
                }
                if (book != null) {
                    playBook(book, true);
                }
            }

            @Override
            public void onPause() {
                if (player != null && player.getPlayWhenReady()) {
                    playOrPause(true);
                }
            }

            @Override
            public void onSkipToNext() {
                nextChapter();
            }

            @Override
            public void onSkipToPrevious() {
                previousChapter();
            }

            @Override
            public void onFastForward() {
                if (player != null) {
                    // Skips 30000 ms forward, capped at player.getDuration(). It resumes only if not already
                    // playing, since playOrPause toggles.
                    long seekPos = player.getCurrentPosition() + 30000L;
                    if (seekPos > player.getDuration()) {
                        seekPos = player.getDuration();
                    }
                    seekTo(seekPos);
                    if (!player.getPlayWhenReady()) {
                        playOrPause(true);
                    }
                }
            }

            @Override
            public void onRewind() {
                if (player != null) {
                    // Example: at 20000 ms a rewind gives -10000, which is clamped to 0, and
                    // playback then resumes if it was paused.
                    long seekPos = player.getCurrentPosition() - 30000L;
                    if (seekPos < 0) {
                        seekPos = 0L;
                    }
                    seekTo(seekPos);
                    if (!player.getPlayWhenReady()) {
                        playOrPause(true);
                    }
                }
            }

            @Override
            public void onStop() {
                stopPlayback(true);
            }

            // A seek from a controller also starts playback if it was paused.
            @Override
            public void onSeekTo(long pos) {
                if (player != null) {
                    seekTo(pos);
                    if (!player.getPlayWhenReady()) {
                        playOrPause(true);
                    }
                }
            }

            @SuppressWarnings("checkstyle:NestedIfDepth")
            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                UserSession session = UserSession.getInstance(PlayerService.this);
                if (!session.isSubscriptionActive()) {
                    // remote playback requires an active subscription
                    return;
                }
                // The media id must be a numeric book id. Integer.parseInt throws on anything
                // else. Controllers send back only the id: a downloaded book plays from the local
                // cache, any other from the listened books.
                Book book = LocalBookCache.getInstance().findById(Integer.parseInt(mediaId), PlayerService.this);
                if (book == null) {
                    book = ListenedBookCache.getInstance().findById(Integer.parseInt(mediaId), PlayerService.this);
                }
                if (book != null) {
                    playBook(book, true);
                }
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                UserSession session = UserSession.getInstance(PlayerService.this);
                if (!session.isSubscriptionActive()) {
                    // remote playback requires an active subscription
                    return;
                }
                // The first hit wins, in this order. An empty query uses the saved current book,
                // then a random book from both caches. A query with artist focus searches authors
                // in the local cache and then the listened cache. Any query still without a book
                // is matched by title in the same cache order.
                Book book = null;
                if (TextUtils.isEmpty(query)) {
                    Context context = PlayerService.this;
                    BookStorage bookStorage = BookStorage.getInstance();
                    // try loading current book
                    book = bookStorage.loadCurrent(context);
                    if (book == null) {
                        List<Book> books = new ArrayList<>();
                        // load cloud books
                        books.addAll(ListenedBookCache.getInstance().readBooks(context));
                        // load local books
                        books.addAll(LocalBookCache.getInstance().readBooks(context));
                        // When both caches are empty, book stays null here, so any current
                        // playback is paused below. The loading chain then picks a random book and
                        // plays it once both caches are filled.
                        if (books.size() == 0) {
                            // caches are empty, fill them first
                            ListenedBookCache.getInstance().loadBooks(context, () -> loadCloudBooks(books, context));
                        } else {
                            book = (Book) AppUtils.randomElement(books);
                        }
                    }
                } else {
                    // The focus extra tells whether the search targets an artist, and only then is
                    // the artist extra read.
                    String focus = extras.getString("android.intent.extra.focus");
                    boolean artistFocus = TextUtils.equals(focus, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE);
                    String artist = null;
                    if (artistFocus) {
                        artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
                    }
                    if (artistFocus && !TextUtils.isEmpty(artist)) {
                        book = LocalBookCache.getInstance().findByAuthor(artist);
                        if (book == null) {
                            book = ListenedBookCache.getInstance().findByAuthor(artist);
                        }
                    }
                    if (book == null) {
                        book = LocalBookCache.getInstance().findByTitle(query);
                        if (book == null) {
                            book = ListenedBookCache.getInstance().findByTitle(query);
                        }
                    }
                }
                // With no match, running playback is paused and a paused player stays paused.
                if (book == null) {
                    if (player != null && player.getPlayWhenReady()) {
                        playOrPause(true);
                    }
                } else {
                    playBook(book, true);
                }
            }

            // Second step of the empty-cache chain: adds the now-loaded listened books, then loads
            // the local cache and continues in addLocalAndPlay.
            private void loadCloudBooks(List<Book> books, Context context) {
                books.addAll(ListenedBookCache.getInstance().readBooks(context));
                LocalBookCache.getInstance().loadBooks(context, () -> addLocalAndPlay(books, context));
            }

            // Last step of the chain: adds local books and plays a random one. If both caches are
            // still empty, nothing plays.
            private void addLocalAndPlay(List<Book> books, Context context) {
                books.addAll(LocalBookCache.getInstance().readBooks(context));
                if (books.size() > 0) {
                    Book book = (Book) AppUtils.randomElement(books);
                    if (book != null) {
                        playBook(book, true);
                    }
                }
            }

            // Codes accepted by onMediaButtonEvent. Only play, pause, play/pause, headset hook,
            // next and previous are acted on there, and the rest fall through to the default
            // handling.
            private boolean isMediaKeyCode(int keyCode) {
                switch (keyCode) {
                    // Play.
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        // Pause.
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        // Play or pause.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // Stop.
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        // Skip to next item.
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        // Skip to previous item.
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        // Headset button.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                    case KeyEvent.KEYCODE_MEDIA_RECORD:
                    case KeyEvent.KEYCODE_MUTE:
                        return true;
                }
                return false;
            }
        });

        Intent sessionIntent = new Intent(context, MainActivity.class);
        // Request code 99 keeps this PendingIntent apart from the notification's one for the same
        // activity, which uses code 0. PendingIntent matching ignores extras and flags, so with a
        // shared code FLAG_UPDATE_CURRENT would overwrite one with the other.
        PendingIntent sessionActivityPendingIntent = PendingIntent.getActivity(context, 99 /*request code*/,
                sessionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession.setSessionActivity(sessionActivityPendingIntent);

        mediaSession.setActive(true);
        // Media browser clients can connect only after the session token is set. onGetRoot and
        // onLoadChildren then serve them.
        setSessionToken(mediaSession.getSessionToken());
        // No stats database exists yet, so this call creates the first one.
        updatePlayerMode();

        // The three local receivers listen for "subs_state_changed", "player.command" and
        // "coverArtPrefChanged", and onDestroy unregisters them.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(refreshBookReceiver,
                new IntentFilter("subs_state_changed"));
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver,
                new IntentFilter("player.command"));
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(metadataReceiver,
                new IntentFilter("coverArtPrefChanged"));

        IntentFilter carFilter = new IntentFilter("com.google.android.gms.car.media.STATUS");
        registerReceiver(carConnectionReceiver, carFilter);

        AdsManager.getInstance().setContext(getApplicationContext());
        AdsManager.getInstance().createChannel();
    }

    /**
     * Unregisters the local receivers first, then stops playback together with the session, closes
     * stats, deletes the player channel on Android O and later, and unregisters the system
     * receivers.
     */
    @Override
    public void onDestroy() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshBookReceiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(metadataReceiver);
        stopPlayback(true);
        if (statsDatabase != null) {
            statsDatabase.close();
            statsDatabase = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.deleteNotificationChannel("player_channel");
        }
        AdsManager.getInstance().deleteChannel();
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
        }
        unregisterReceiver(becomingNoisyReceiver);
        unregisterReceiver(carConnectionReceiver);
        mediaSession.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    /**
     * Returning null refuses a client that ClientValidator rejects. Every allowed client gets
     * "root_id".
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        ClientValidator v = new ClientValidator(this);
        if (!v.isAllowed(this, clientPackageName, clientUid)) {
            // the caller app is not allowed
            return null;
        }
        return new BrowserRoot("root_id", null);
    }

    /**
     * Browse tree: "root_id" lists "cloud_id" and "local_id", but only with an active
     * subscription, and is otherwise empty. The two folders list books from the listened and local
     * caches. Any other id returns an empty list.
     */
    @Override
    public void onLoadChildren(String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        switch (parentId) {
            case "cloud_id":
                // detach has to come before the result is sent later from the cache callback.
                // Otherwise the library expects the result before this method returns.
                result.detach();
                ListenedBookCache.getInstance().loadBooks(this, () -> sendCloudItems(result));
                break;
            case "local_id":
                result.detach();
                LocalBookCache.getInstance().loadBooks(this, () -> sendLocalItems(result));
                break;
            case "root_id":
                List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
                UserSession session = UserSession.getInstance(this);
                if (session.isSubscriptionActive()) {
                    MediaDescriptionCompat.Builder cloudBuilder = new MediaDescriptionCompat.Builder();
                    cloudBuilder.setMediaId("cloud_id");
                    cloudBuilder.setTitle(getString(R.string.in_cloud));
                    Bitmap cloudIcon;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cloudIcon = AppUtils.drawableToBitmap(getResources().getDrawable(R.drawable.ic_cloud_queue_black_24dp, null));
                    } else {
                        cloudIcon = AppUtils.drawableToBitmap(getResources().getDrawable(R.drawable.ic_cloud_queue_black_24dp));
                    }
                    cloudBuilder.setIconBitmap(cloudIcon);
                    MediaDescriptionCompat cloudDescription = cloudBuilder.build();
                    items.add(new MediaBrowserCompat.MediaItem(cloudDescription, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                    MediaDescriptionCompat.Builder localBuilder = new MediaDescriptionCompat.Builder();
                    localBuilder.setMediaId("local_id");
                    localBuilder.setTitle(getString(R.string.on_device));
                    Bitmap localIcon;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        localIcon = AppUtils.drawableToBitmap(getResources().getDrawable(R.drawable.ic_cloud_download_black_24dp, null));
                    } else {
                        localIcon = AppUtils.drawableToBitmap(getResources().getDrawable(R.drawable.ic_cloud_download_black_24dp));
                    }
                    localBuilder.setIconBitmap(localIcon);
                    MediaDescriptionCompat localDescription = localBuilder.build();
                    items.add(new MediaBrowserCompat.MediaItem(localDescription, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }
                result.sendResult(items);
                break;
            default:
                result.sendResult(new ArrayList<>());
        }
    }

    private void sendCloudItems(final Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<Book> books = ListenedBookCache.getInstance().readBooks(this);
        List<MediaBrowserCompat.MediaItem> items = buildMediaItems(books, "cloud_id");
        result.sendResult(items);
    }

    private void sendLocalItems(final Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<Book> books = LocalBookCache.getInstance().readBooks(this);
        List<MediaBrowserCompat.MediaItem> items = buildMediaItems(books, "local_id");
        result.sendResult(items);
    }

    /**
     * Returns an empty list for null or empty input. Each book becomes a playable item whose
     * "media_type" extra records the folder it came from.
     */
    private List<MediaBrowserCompat.MediaItem> buildMediaItems(List<Book> books, String type) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        if (books == null || books.size() == 0) {
            return items;
        }
        for (Book book : books) {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            // Ids are book ids. Controllers send back only the id, so onPlayFromMediaId finds the
            // cache that holds it.
            builder.setMediaId(Integer.toString(book.getBookId()));
            builder.setTitle(book.getTitle());
            builder.setSubtitle(book.getAuthorNames(this));
            Image image = ImageSelector.findImageForWidth(book.getImages(), 0);
            if (image != null) {
                String coverUrl = image.getUrl();
                if (!TextUtils.isEmpty(coverUrl)) {
                    builder.setIconUri(Uri.parse(coverUrl));
                }
            }
            Bundle extras = new Bundle();
            extras.putString("media_type", type);
            builder.setExtras(extras);
            MediaDescriptionCompat description = builder.build();
            items.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return items;
    }

    /**
     * Media button intents are handed to the session first, so they reach onMediaButtonEvent. A
     * null intent, as on a sticky restart, returns START_NOT_STICKY. "player.play" and
     * "player.stop" are handled, and every non-null intent returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        super.onStartCommand(intent, flags, startId);
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // Play has three cases. With no book loaded, the given book plays. The same book as loaded
        // is either only reported or toggled. A different book replaces the current one. A missing
        // book extra means the current book.
        if ("player.play".equals(intent.getAction())) {
            Book newBook = (Book) intent.getSerializableExtra("book");
            if (newBook == null) {
                newBook = book;
            }
            if (book == null) {
                boolean doPlay = intent.getBooleanExtra("playWhenReady", true);
                Book finalNewBook = newBook;
                mainHandler.post(() -> playBookLater(finalNewBook, doPlay));
            } else if (newBook.getBookId() == book.getBookId()) {
                // playerIgnoreBook asks only for a state report. It is overridden when play is
                // asked for while paused, so that request still resumes.
                boolean ignorePlaying = intent.getBooleanExtra("playerIgnoreBook", false);
                boolean doPlay = intent.getBooleanExtra("playWhenReady", true);
                if (doPlay && (player != null) && (!player.getPlayWhenReady())) {
                    // play requested while paused
                    ignorePlaying = false;
                }
                if (ignorePlaying) {
                    // Posts the foreground notification, then removes it again when not playing,
                    // so a status request shows the notification only during playback.
                    startForegroundWithCover();
                    if (player == null || !player.getPlayWhenReady()) {
                        stopForeground(true);
                    }

                    Intent playerStartedIntent = new Intent("playerServiceStarted");
                    boolean playing = player != null && player.getPlayWhenReady();
                    playerStartedIntent.putExtra("playerPlaying", playing);
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(playerStartedIntent);
                } else {
                    // Toggling means that a play request for a book that is already playing,
                    // without playerIgnoreBook, pauses it.
                    mainHandler.post(this::togglePlayback);
                }
            } else {
                boolean doPlay = intent.getBooleanExtra("playWhenReady", true);
                Book finalNewBook = newBook;
                mainHandler.post(() -> playBookDeferred(finalNewBook, doPlay));
            }
        } else if ("player.stop".equals(intent.getAction())) {
            stopPlayback(true);
        }
        return START_STICKY;
    }

    /**
     * Posted target that plays the given book on the main thread.
     */
    private void playBookLater(Book newBook, boolean doPlay) {
        playBook(newBook, doPlay);
    }

    private void togglePlayback() {
        playOrPause(true);
    }

    /**
     * Posted target that replaces the current book with another on the main thread.
     */
    private void playBookDeferred(Book newBook, boolean doPlay) {
        playBook(newBook, doPlay);
    }

    /**
     * Keeps the stats database type in line with the subscription: SUBSCRIPTION with one, ADS
     * without. A database of the wrong type, or none at all, is closed and replaced by a new one
     * that starts flushing. A matching one is left as is, so the call from every tick only reads
     * the state. Example: a user subscribes while an ADS database is open, so the next call closes
     * it and opens a SUBSCRIPTION one.
     */
    private void updatePlayerMode() {
        UserSession session = UserSession.getInstance(this);
        boolean subscription = session.isSubscriptionActive();
        StatsDatabase.StatsType type = StatsDatabase.StatsType.NONE;
        if (statsDatabase != null) {
            type = statsDatabase.getType();
        }
        if (subscription && (type == StatsDatabase.StatsType.ADS || type == StatsDatabase.StatsType.NONE)) {
            if (statsDatabase != null) {
                statsDatabase.close();
            }
            statsDatabase = StatsDatabase.create(StatsDatabase.StatsType.SUBSCRIPTION, this);
            statsDatabase.startFlushing();
        } else if (!subscription && (type == StatsDatabase.StatsType.SUBSCRIPTION || type == StatsDatabase.StatsType.NONE)) {
            if (statsDatabase != null) {
                statsDatabase.close();
            }
            statsDatabase = StatsDatabase.create(StatsDatabase.StatsType.ADS, this);
            statsDatabase.startFlushing();
        }
    }

    /**
     * Tears down any current player, then builds a new one for this book. It drops another book's chapters, the
     * error count and prepared. It saves the book as current and restores the stored position.
     * When the network is available and the book is streamable, it may also fetch the server
     * position.
     */
    private void playBook(Book book, boolean play) {
        // Releases the previous player and cache but keeps the session and the service, since
        // stopService is false.
        stopPlayback(false);

        prepared = false;
        // Chapters survive a rebuild of the same book, for example after reloadBook or the source
        // change in playOrPause.
        if (this.book == null || this.book.getBookId() != book.getBookId()) chapters = null;
        errorCount = 0;
        this.book = book;
        // The book is saved as current so onPlay and an empty search can find it later.
        BookStorage.getInstance().saveCurrent(this.book, this);
        // The notification goes up before the player is built, so the service is in the foreground
        // while loading.
        startForegroundWithCover();
        updatePlayerMode();
        com.google.android.exoplayer2.source.MediaSource mediaSource;

        // A downloaded book plays from disk only while it is purchased or a subscription is
        // active. Otherwise it streams like any other book.
        boolean isDownloaded = this.book.isDownloaded(this)
                && (this.book.isPurchased() || UserSession.getInstance(this).isSubscriptionActive());
        if (isDownloaded) {
            File file = this.book.getContentFile(this);
            if (file.exists()) {
                // downloaded single file, read through the decrypting data source
                String url = file.getAbsolutePath();
                // The factory calls createDataSource each time ExoPlayer opens the source, so the
                // key parts come from the book field at that moment.
                com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory = this::createDataSource;
                com.google.android.exoplayer2.source.ExtractorMediaSource.Factory factory = new com.google.android.exoplayer2.source.ExtractorMediaSource.Factory(dataSourceFactory);
                mediaSource = factory.createMediaSource(Uri.parse(url));
            } else {
                // downloaded HLS playlist
                File hlsFile = new File(this.book.getContentDir(this), "fileList.m3u8");
                String url = hlsFile.getAbsolutePath();
                FileDataSourceFactory dataSourceFactory = new FileDataSourceFactory();
                com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory factory = new com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(dataSourceFactory);
                mediaSource = factory.createMediaSource(Uri.parse(url));
            }
        } else {
            // stream from the network
            String url;
            // Stream choice in order: the full stream when streamable, the free stream when free,
            // otherwise the preview.
            if (this.book.isStreamable(this)) {
                url = this.book.getStreamUrl(this);
            } else if (this.book.isFreeAvailable()) {
                url = this.book.getFreeStreamUrl();
            } else {
                url = this.book.getPreviewStreamUrl();
            }
            // This is the MediaSource representing the media to be played.
            com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory baseDataSourceFactory =
                    new com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory(AppUtils.userAgent);
            HttpDataSource.RequestProperties requestProperties = baseDataSourceFactory.getDefaultRequestProperties();
            // These headers go on every request made through this factory, including the playlist
            // and segment fetches that pass through the cache below.
            requestProperties.set("X-CLIENT-IDENTIFIER", "CLIENT_IDENTIFIER_PLACEHOLDER");
            requestProperties.set("X-APPSFLYER-UID", AppUtils.appsFlyerUid);
            UserSession session = UserSession.getInstance(this);
            if (session.getUserId() != null) {
                requestProperties.set("X-AUTH-TOKEN", session.getUserId());
            }

            if (!session.isSubscriptionActive()) {
                // ad token is only sent without a subscription
                String adToken = session.getAdToken();
                if (adToken != null && adToken.length() > 0) {
                    requestProperties.set("X-AD-TOKEN", adToken);
                }
            }

            if (AppUtils.deviceId != null) {
                requestProperties.set("X-DEVICE-ID", AppUtils.deviceId);
            }
            // The evictor caps this cache at 10 * 1024 * 1024 = 10485760 bytes and evicts the
            // least recently used data first.
            com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor evictor = new com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor(10 * 1024 * 1024);
            if (cache != null) {
                try {
                    cache.release();
                } catch (Cache.CacheException ignored) {

                }
                cache = null;
            }
            // The cache lives in the book's own cache directory and is released in stopPlayback or
            // when the next network book is built.
            cache = new SimpleCache(this.book.getCacheFile(this), evictor);
            com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory cacheFactory = new com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory(cache, baseDataSourceFactory);

            // Network playback always uses HLS, read through the cache.
            com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory factory = new com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(cacheFactory);
            mediaSource = factory.createMediaSource(Uri.parse(url));
        }


        mediaSource.addEventListener(mainHandler, mediaSourceListener);

        // Buffer settings in milliseconds: keep at least 30000 buffered and at most 90000, start
        // playback after 2500, and resume after a rebuffer after 5000.
        player = com.google.android.exoplayer2.ExoPlayerFactory.newSimpleInstance(this, new com.google.android.exoplayer2.DefaultRenderersFactory(this), new DefaultTrackSelector(),
                new com.google.android.exoplayer2.DefaultLoadControl.Builder()
                        .setBufferDurationsMs(30000, 90000, 2500, 5000).createDefaultLoadControl());
        // The service receives state changes and errors. stopPlayback removes the listener before
        // releasing the player.
        player.addListener(this);
        player.prepare(mediaSource);
        // Position is stored in seconds and given to the player in milliseconds, for example 125
        // becomes 125000.
        int seconds = ProgressStore.getInstance().getPlayProgress(book.getBookId());
        // Example: a book of 3600 seconds with 3600 stored restarts at 0 rather than opening at
        // its end.
        if (book.getDuration() > 0 && seconds >= book.getDuration()) {
            // stored progress is past the end of the book
            seconds = 0;
        }
        if (player.getDuration() > 0 && seconds >= player.getDuration()) {
            seconds = 0;
        }
        player.seekTo(seconds * 1000L);

        // Without purchase or free access, playback is held back unless the ad manager says to
        // delay the ad. The player is still prepared and positioned.
        if (play && !book.isPurchased() && !book.isFreeAvailable() && !AdsManager.getInstance().shouldDelayAd()) {
            play = false;
        }

        player.setVolume(1.0f);
        player.setPlayWhenReady(play);
        // The saved speed is applied to every new player, with pitch 1.
        PlaybackParameters playbackParams = new PlaybackParameters(Prefs.getSpeed(PlayerService.this), 1f);
        player.setPlaybackParameters(playbackParams);
        // Records a stats entry at start with skip true. statsDatabase is non-null here because
        // updatePlayerMode above creates one when none exists.
        getPlayerStatus(true);

        // When not playing, the notification stays but the service leaves the foreground.
        if (!play) {
            stopForeground(false);
        }


        // The server position is checked only while online and only for streamable books.
        if (AppUtils.isNetworkAvailable(false, this)
                && book.isStreamable(this)) {
            long localTS = ProgressStore.getInstance().getLocalTimestamp(book.getBookId());
            long serverTS = ProgressStore.getInstance().getServerTimestamp(book.getBookId());
            int compare = Long.compare(localTS, serverTS);
            // Fetches when the local timestamp is unset, or when it is older than a non-zero
            // server timestamp. Example: local 0 fetches, and local 100 with server 200 fetches.
            // Local 300 with server 200, or any local value with server 0, keeps the local
            // position.
            if (localTS <= 0 || (serverTS != 0 && compare < 0)) {
                ApiClient.getInstance().getApi().getProgress(book.getBookId()).enqueue(new Callback<ProgressResponse>() {
                    @Override
                    public void onResponse(Call<ProgressResponse> call, Response<ProgressResponse> response) {
                        // Failures and unsuccessful responses are ignored, which keeps the locally
                        // restored position.
                        if (response.isSuccessful()) {
                            ProgressResponse data = response.body();
                            if (data != null && data.isSuccess()) {
                                double seconds = data.getProgress().getProgress();
                                if (seconds > 0) {
                                    // It is stored for the book that requested it, and seeked
                                    // only while that book is still the one loaded.
                                    ProgressStore.getInstance().setPlayProgress(book.getBookId(), (int) seconds);
                                    if (player != null && PlayerService.this.book.getBookId() == book.getBookId()) {
                                        player.seekTo((long) (seconds * 1000.0));
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ProgressResponse> call, Throwable t) {

                    }
                });
            }
        }
    }

    /**
     * Builds the data source for the downloaded file from two key parts derived from the current
     * book id, plus the encryption mode flag from Prefs.
     */
    private com.google.android.exoplayer2.upstream.DataSource createDataSource() {
        byte[] keyPrefix = AppUtils.deriveKeyPrefixed(book.getBookId(), PlayerService.this);
        byte[] keySuffix = AppUtils.deriveKeySuffixed(book.getBookId(), PlayerService.this);
        return new EncryptedFileDataSource(keyPrefix, keySuffix, Prefs.isNewEncryption(this));
    }

    /**
     * The flag sent to recordProgress is true for the same downloaded-and-entitled case that
     * playBook checks. It needs statsDatabase, book and player all non-null.
     */
    private int getPlayerStatus(boolean skip) {
        // The result is the status recordProgress returns. onProgressTick passes it on to the ad
        // manager.
        boolean game = book.isDownloaded(this)
                && (book.isPurchased() || UserSession.getInstance(this).isSubscriptionActive());
        return statsDatabase.recordProgress(skip, book.getBookId(), game, player.getPlaybackParameters().speed);
    }

    /**
     * Uses notification id 1, the same id startForeground uses, so this replaces the foreground
     * notification in place.
     */
    private void updateNotification() {
        notificationManager.notify(1, buildNotification());
    }

    /**
     * Artwork is added only when the cover preference is on, and then uses whatever cover is
     * loaded, which may be null. Duration comes from the player when one exists.
     */
    private void updateMetadata() {
        if (mediaSession == null || book == null) {
            // the broadcast may arrive before the session exists, or with no book loaded
            return;
        }
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, book.getTitle());
        builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, book.getAuthorNames(this));
        if (Prefs.isShowCoverArt(this)) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, cover);
        }
        if (player != null) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration());
        }
        mediaSession.setMetadata(builder.build());
    }

    /**
     * Toggles playback. It pauses when player.getPlayWhenReady() is true and otherwise tries to
     * resume. The argument only decides whether a pause also clears the focus-resume flags. A user
     * pause passes true. An audio focus loss passes false so the later gain can resume playback.
     */
    private void playOrPause(boolean userPaused) {
        if (player == null) {
            return;
        }
        // The notification is posted first, so both branches start from the foreground. A pause
        // then leaves the foreground but keeps the notification.
        startForegroundWithCover();
        if (player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
            releaseWifiLock();
            cancelProgressUpdates();
            stopForeground(false);
            updateNotification();
            // Integer division truncates, so 125900 ms stores 125 seconds.
            long seconds = player.getCurrentPosition() / 1000L;
            ProgressStore.getInstance().setPlayProgress(book.getBookId(), (int) seconds);
            if (userPaused) {
                transientFocusLoss = false;
                resumeAfterFocus = false;
            }

            ProgressStore.getInstance().uploadProgress(book.getBookId());
        } else {
            // Until the player first reaches ready, a resume request only leaves the foreground
            // and does not start playback.
            if (prepared) {
                updatePlayerMode();
                // Same entitlement gate as in playBook: without purchase, free access or a delayed
                // ad, playback stays off.
                if (!book.isPurchased()
                        && !book.isFreeAvailable()
                        && !AdsManager.getInstance().shouldDelayAd()
                ) {
                    player.setPlayWhenReady(false);
                    return;
                }

                // A finished book restarts from 0 instead of ending again right away.
                if (player.getCurrentPosition() >= player.getDuration()) {
                    player.seekTo(0L);
                }

                boolean isDownloaded = book.isDownloaded(this);
                if (isDownloaded && player.getCurrentManifest() instanceof com.google.android.exoplayer2.source.hls.HlsManifest) {
                    // We have to recreate the player in order to change the source
                    playBook(book, true);
                    return;
                }
                // Resuming records stats, sets full volume, tracks the start and restarts ticks.
                // It then requests audio focus, with resumeAfterFocus set so a later focus gain
                // may resume.
                getPlayerStatus(true);
                player.setVolume(1.0f);
                player.setPlayWhenReady(true);
                Analytics.trackPlaybackStarted(book.getBookId(), !isDownloaded);
                startProgressUpdates();

                transientFocusLoss = false;
                resumeAfterFocus = true;
                requestAudioFocus();

            } else {
                stopForeground(false);
            }
        }
    }

    /**
     * Ends playback: clears the focus flags, releases player and cache, broadcasts a stopped
     * state, stops ticks, removes the notification, releases the Wi-Fi lock and abandons focus.
     * With stopService true it also deactivates and releases the session and stops the service.
     * playBook passes false so the session outlives the rebuild. The book field is kept.
     */
    private void stopPlayback(boolean stopService) {
        transientFocusLoss = false;
        resumeAfterFocus = false;
        if (player != null) {
            player.removeListener(this);
            player.release();
            player = null;
            prepared = false;
        }
        if (cache != null) {
            try {
                cache.release();
            } catch (Cache.CacheException ignored) {

            }
            cache = null;
        }
        Intent intent = new Intent("playerStateChanged");
        intent.putExtra("playerPlaying", false);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        cancelProgressUpdates();
        // With a book loaded, the notification is posted and then removed along with the
        // foreground state. Without a book only the removal happens.
        startForegroundWithCover();
        stopForeground(true);
        releaseWifiLock();
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                }
            } else {
                audioManager.abandonAudioFocus(this);
            }
        }
        if (stopService) {
            mediaSession.setActive(false);
            mediaSession.release();
            stopSelf();
        }
        errorCount = 0;
    }

    /**
     * Cancels any running tick first so only one chain exists, then runs the first tick at once.
     * Each tick reposts itself after 1000 ms.
     */
    private void startProgressUpdates() {
        cancelProgressUpdates();
        progressRunnable = this::onProgressTick;
        progressRunnable.run();
    }

    /**
     * Runs once a second while playing. Streamable books also record stats with skip false, and
     * that status later decides on ads. The position is stored in whole seconds on every tick.
     */
    private void onProgressTick() {
        updatePlayerMode();
        long seconds = player.getCurrentPosition() / 1000L;
        int gameStatus = 0;
        if (book.isStreamable(this)) {
            gameStatus = getPlayerStatus(false);
        }

        if (!seeking) {
            broadcastPosition();
        }

        ProgressStore.getInstance().setPlayProgress(book.getBookId(), (int) seconds);
        // The next tick is posted before the sleep timer check. When the timer ends, the
        // cancelProgressUpdates inside stopPlayback removes that post again.
        handler.postDelayed(progressRunnable, 1000L);
        // Example: a 5000 ms timer drops to 4000, 3000, 2000 and 1000, with a "playerTimerChanged"
        // broadcast each time. It reaches 0 on the fifth tick, resets to -1, broadcasts
        // "playerTimerReached" and stops the service. The timer counts only while ticks run, that
        // is while playing.
        if (sleepTimerMillis > 0) {
            sleepTimerMillis -= 1000L;
            if (sleepTimerMillis <= 0) {
                sleepTimerMillis = -1L;

                Intent intent = new Intent("playerTimerReached");
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                stopPlayback(true);
            } else {
                Intent intent = new Intent("playerTimerChanged");
                intent.putExtra("playerTimerTimestamp", sleepTimerMillis);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
        // Only playback without a subscription, purchase or free access is checked for ads. The
        // check is posted, so it runs after this tick.
        UserSession session = UserSession.getInstance(this);
        if (!session.isSubscriptionActive()
                && !book.isPurchased()
                && !book.isFreeAvailable()
        ) {
            int finalGameStatus = gameStatus;
            mainHandler.post(() -> pauseForAd(finalGameStatus));
        }
    }

    /**
     * Asks the ad manager whether an ad is due for this status, and if so pauses as a user pause,
     * which clears the focus-resume flags.
     */
    private void pauseForAd(int gameStatus) {
        boolean shouldPause = AdsManager.getInstance().checkAndShowAd(gameStatus, false);
        // The ad only pauses playback if player.getPlayWhenReady() still holds when the posted check runs.
        if (shouldPause && player != null && player.getPlayWhenReady()) {
            playOrPause(true);
        }
    }

    /**
     * Does nothing when no tick is scheduled.
     */
    private void cancelProgressUpdates() {
        if (progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }

    /**
     * WifiLock counts references by default, so acquiring only when it is not held lets a single
     * release free it.
     */
    private void acquireWifiLock() {
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    private void releaseWifiLock() {
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Seeks to an absolute position in milliseconds and broadcasts it. The seeking flag brackets
     * the call. Does nothing without a player.
     */
    private void seekTo(long msecs) {
        if (player == null) {
            return;
        }
        seeking = true;
        player.seekTo(msecs);
        seeking = false;
        broadcastPosition();
    }

    private void seekRelative(long seconds) {
        if (player == null) {
            return;
        }
        // The offset is in seconds and the clamp is 0 to player.getDuration(). For example, position 10000
        // with -30 gives 0.
        long newPos = player.getCurrentPosition() + seconds * 1000L;
        if (newPos < 0) {
            newPos = 0;
        }
        if (newPos > player.getDuration()) {
            newPos = player.getDuration();
        }
        // Unlike seekTo, this does not set the seeking flag.
        player.seekTo(newPos);
        broadcastPosition();
    }

    /**
     * Broadcasts duration and position in whole seconds, read from the player at call time.
     */
    private void broadcastPosition() {
        Intent intent = new Intent("playerPositionChanged");
        intent.putExtra("duration_seconds", player.getDuration() / 1000L);
        intent.putExtra("seconds", player.getCurrentPosition() / 1000L);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Posts the notification right away with the current cover, then loads a cover sized for half
     * the screen width and reposts when it arrives. Example: a 1080-pixel-wide screen asks the
     * selector for 540. A failed load clears the cover. Nothing happens without a book.
     */
    private void startForegroundWithCover() {
        if (book == null) {
            return;
        }
        startForeground(1, buildNotification());

        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int width = metrics.widthPixels;
        Image image = ImageSelector.findImageForWidth(book.getImages(), width / 2);
        if (image != null) {
            String coverUrl = image.getUrl();
            if (coverUrl != null) {
                Picasso.get()
                    .load(coverUrl)
                    .placeholder(R.drawable.no_cover)
                    .error(R.drawable.no_cover)
                    .into(coverTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            PlayerService.this.cover = bitmap;
                            updateNotification();
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            PlayerService.this.cover = null;
                            updateNotification();
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                });
            }
        }
    }

    /**
     * Builds the notification from the current book, cover and play state, refreshing session
     * metadata on the way. Actions are rebuilt every time in a fixed order: 0 rewind, 1 play or
     * pause, 2 forward. The compact view shows index 1.
     */
    private Notification buildNotification() {
        // Create player activity intent
        Intent playerIntent = new Intent(this, MainActivity.class);
        playerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        playerIntent.putExtra("open_player", book);
        // Tapping the notification opens the main activity on top of the stack, with the book in
        // "open_player".
        PendingIntent pendingPlayerIntent = PendingIntent.getActivity(this, 0, playerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Create stop intent
        Intent stopIntent = new Intent(this, this.getClass());
        // Stop comes back to onStartCommand both from the cancel button and when the notification
        // is dismissed.
        stopIntent.setAction("player.stop");
        PendingIntent pendingStopIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        updateMetadata();

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(new int[]{1})
                .setShowCancelButton(true)
                .setCancelButtonIntent(pendingStopIntent)
                .setMediaSession(mediaSession.getSessionToken());

        if (notificationBuilder == null) {
            notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this, "player_channel");
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_icon);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
                notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }
        }

        // The builder is reused across calls, so old actions must be cleared or every update would
        // add three more.
        notificationBuilder.mActions.clear();  // remove all the actions
        notificationBuilder.addAction(R.drawable.ic_notif_player_backward, getString(R.string.seek_30_backward),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_REWIND));
        // The middle action follows the play state at build time, so the notification is rebuilt
        // after each play or pause.
        if (player != null && player.getPlayWhenReady()) {
            notificationBuilder.addAction(R.drawable.ic_notif_player_pause, getString(R.string.pause),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE));
        } else {
            notificationBuilder.addAction(R.drawable.ic_notif_player_play, getString(R.string.play),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY));
        }
        notificationBuilder.addAction(R.drawable.ic_notif_player_forward, getString(R.string.seek_30_forward),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_FAST_FORWARD));
        notificationBuilder.setLargeIcon(cover);

        // MediaStyle is skipped for one manufacturer on API 21 and 22, and there the notification
        // shows without media styling.
        boolean huawei = false;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            String manuf = Build.MANUFACTURER.toLowerCase(Locale.getDefault());
            if (manuf.contains("huawei")) {
                huawei = true;
            }
        }
        if (!huawei) {
            notificationBuilder.setStyle(mediaStyle);
        }

        notificationBuilder.setContentTitle(book.getTitle());
        notificationBuilder.setContentText(book.getAuthorNames(this));
        notificationBuilder.setContentIntent(pendingPlayerIntent);
        notificationBuilder.setDeleteIntent(pendingStopIntent);
        notificationBuilder.setSound(null);
        notificationBuilder.setOnlyAlertOnce(true);
        // reactivate the session if it was deactivated
        if (!mediaSession.isActive()) {
            mediaSession.setActive(true);
        }

        return notificationBuilder.build();
    }


    /**
     * A focus gain restores full volume, and resumes only when resumeAfterFocus and prepared are
     * set and the player is paused. Any loss while playing pauses through playOrPause(false),
     * which keeps both flags. Ducking lowers volume to 0.3 without pausing, and the next gain
     * raises it again.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                transientFocusLoss = false;
                if (player != null) {
                    // restore full volume
                    player.setVolume(1.0f);
                    // Trace: another app takes focus while this one plays, so LOSS_TRANSIENT sets
                    // both flags and pauses. onPlayerStateChanged then sees transientFocusLoss and
                    // keeps resumeAfterFocus. GAIN clears transientFocusLoss and resumes here.
                    if (!player.getPlayWhenReady() && resumeAfterFocus && prepared) {
                        // do resume only if it's requested and the player is already prepared
                        updatePlayerMode();
                        getPlayerStatus(true);
                        player.setPlayWhenReady(true);
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // Permanent and transient loss are handled alike. The flags are set before
            // playOrPause(false) so that the pause keeps them.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (player != null && player.getPlayWhenReady()) {
                    transientFocusLoss = true;
                    resumeAfterFocus = true;
                    playOrPause(false);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player != null) {
                    // Lower the volume
                    player.setVolume(0.3f);
                }
                break;
            case AudioManager.AUDIOFOCUS_NONE:
            default:
                break;
        }
    }

    /**
     * Returns the remaining time in milliseconds, or -1 when no timer is set or the last one has
     * fired.
     */
    public static long getSleepTimer() {
        return sleepTimerMillis;
    }

    /**
     * The value is stored as given and counted down by 1000 per tick, so it is in milliseconds
     * as the parameter name says. The field is static and shared by all instances.
     */
    public static void setSleepTimer(long millis) {
        sleepTimerMillis = millis;
    }

    private void previousChapter() {
        seekChapter(-1);
    }

    private void nextChapter() {
        seekChapter(1);
    }

    /**
     * Finds the chapter that holds the current position, moves by direction, clamps to the first
     * and last chapter, then seeks to that chapter's start. Example: with 3 chapters and the
     * position in chapter 2, next clamps back to 2 and restarts it, and previous from chapter 0
     * restarts chapter 0. Nothing happens without a player or chapters.
     */
    private void seekChapter(int direction) {
        if (player == null || chapters == null || chapters.getChapters() == null || chapters.getChapters().size() <= 0) {
            return;
        }
        long msecs = player.getCurrentPosition();
        int chapter = chapters.findChapterIndex(msecs);
        chapter += direction;
        if (chapter < 0) {
            chapter = 0;
        }
        if (chapter >= chapters.getChapterCount()) {
            chapter = chapters.getChapterCount() - 1;
        }
        long newPosition = chapters.getChapter(chapter).getTimeMillis();
        seekTo(newPosition);
    }

    /**
     * Fetches the current book by id and replaces the field when the server returns the same id.
     * If the book became streamable or purchased, the player is rebuilt with the same play state
     * and the stored position. Other changes only update the field.
     */
    private void reloadBook() {
        if (book == null) {
            return;
        }
        ApiClient.getInstance().getApi()
                .getBook(Integer.toString(book.getBookId()))
                .enqueue(new Callback<BookResponse>() {
            @Override
            public void onResponse(Call<BookResponse> call, Response<BookResponse> response) {
                if (response.isSuccessful()) {
                    BookResponse bookResponse = response.body();
                    if (bookResponse != null && bookResponse.getBook() != null && bookResponse.getBook().getBookId() == book.getBookId()) {
                        boolean prevStreamable = book.isStreamable(PlayerService.this);
                        boolean prevPurchased = book.isPurchased();
                        book = bookResponse.getBook();
                        // Example: a book without access that becomes purchased while playing is
                        // rebuilt and keeps playing.
                        if ((!prevStreamable && book.isStreamable(PlayerService.this) || !prevPurchased && book.isPurchased())) {
                            boolean isPlaying = player != null && player.getPlayWhenReady();
                            playBook(book, isPlaying);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BookResponse> call, Throwable t) {

            }
        });
    }

    /**
     * The remaining player events are not used. Playback state is taken from onPlayerStateChanged.
     */
    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Mirrors each player state into the media session and broadcasts. Any other code is published
     * as STATE_NONE.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // PAUSED is the default, so IDLE and ENDED are published as paused.
        int state = PlaybackStateCompat.STATE_PAUSED;
        switch (playbackState) {
            case Player.STATE_IDLE:
                cancelProgressUpdates();
                break;
            case Player.STATE_BUFFERING:
                state = PlaybackStateCompat.STATE_BUFFERING;
                cancelProgressUpdates();
                break;
            case Player.STATE_READY:
                // Becoming ready is the only place that sets prepared. playOrPause resumes only
                // when prepared is set, and onAudioFocusChange does the same.
                prepared = true;
                errorCount = 0;
                startForegroundWithCover();
                // Ready and playing holds the Wi-Fi lock, runs ticks and takes focus. Ready and
                // paused stops ticks and leaves the foreground, and keeps resumeAfterFocus only
                // when the pause came from a focus loss.
                if (playWhenReady) {
                    state = PlaybackStateCompat.STATE_PLAYING;
                    acquireWifiLock();
                    startProgressUpdates();
                    resumeAfterFocus = true;
                    transientFocusLoss = false;
                    requestAudioFocus();
                } else {
                    state = PlaybackStateCompat.STATE_PAUSED;
                    cancelProgressUpdates();
                    if (!transientFocusLoss) {
                        resumeAfterFocus = false;
                    }
                    stopForeground(false);
                }
                break;
            // The end clears the focus flags and removes the notification. The local playWhenReady
            // is forced to false, so the broadcast reports not playing.
            case Player.STATE_ENDED:
                resumeAfterFocus = false;
                transientFocusLoss = false;
                releaseWifiLock();
                cancelProgressUpdates();
                stopForeground(true);
                playWhenReady = false;
                break;
            default:
                state = PlaybackStateCompat.STATE_NONE;
                break;
        }
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        builder.setActions(PlaybackStateCompat.ACTION_REWIND |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_FAST_FORWARD |
                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH);
        builder.setState(state, player.getCurrentPosition(), 1);
        mediaSession.setPlaybackState(builder.build());

        long seconds;
        // Duration is sent in seconds, falling back to the book's own duration while the player
        // reports C.TIME_UNSET. Example: 3723000 ms gives 3723. The same value goes in both
        // extras.
        long duration = player.getDuration();
        if (duration == C.TIME_UNSET) {
            // duration is not known yet
            seconds = book.getDuration();
        } else {
            seconds = duration / 1000L;
        }
        Intent durationIntent = new Intent("playerDurationChanged");
        durationIntent.putExtra("seconds", seconds);
        durationIntent.putExtra("duration_seconds", seconds);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(durationIntent);

        Intent intent = new Intent("playerStateChanged");
        intent.putExtra("playerState", playbackState);
        intent.putExtra("playWhenReady", playWhenReady);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Requests full media focus. On Android O and later it builds a new AudioFocusRequest and
     * keeps it for abandoning; before that it uses the stream-based call.
     */
    private void requestAudioFocus() {
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setOnAudioFocusChangeListener(this)
                        .build();
                audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        }
    }

    /**
     * Retries up to twice. With errorCount at 0 or 1 it calls retry and counts up, and the third
     * error in a row stops playback and the service. A downloaded book gets its own message, and a
     * stream failure is shown only when a network is available. errorCount resets when the player
     * becomes ready, so only errors in a row count.
     */
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        if (errorCount < 2 && player != null) {
            cancelProgressUpdates();
            player.retry();
            errorCount += 1;
        } else {
            stopPlayback(true);
            if (book.isDownloaded(this)) {
                Toast.makeText(this, R.string.failed_to_play_downloaded_book, Toast.LENGTH_LONG).show();
            } else {
                if (AppUtils.isNetworkAvailable(true, this)) {
                    Toast.makeText(this, R.string.failed_to_play_stream, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}

/*
 * Shows the track that is playing now: its lyrics, the line being sung, album art, song colors and
 * player buttons. On resume, requestLyrics posts a TaskRequest to NowPlayingTask, whose background
 * step loadLyrics merges the current TrackInfo into the static currentSong and builds a
 * DisplayState that onResult applies to the views. A track that fails isValid is handed to
 * LyricsWorkerHandler on its own looper thread, which fetches the lyrics and then posts
 * MSG_UPDATE_LYRICS to UiHandler. A valid track goes to UiHandler straight away. UiHandler shows
 * the text, and for timed lyrics it starts a self-rescheduling MSG_UPDATE_HIGHLIGHT tick that
 * calls updateHighlight. The handlers and task share currentSong, currentLyricKey and
 * highlightedLine, and onStart must clear paused before onResume's request can be posted.
 */
package com.valrezo.Lyrics;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.valrezo.Lyrics.players.MusicApp;
import com.valrezo.tools.ActivityTaskHandler;
import com.valrezo.tools.CountryDetector;
import com.valrezo.tools.LocalizedStrings;
import com.valrezo.tools.Logger;
import com.valrezo.tools.NetworkUtils;
import com.valrezo.tools.ScreenUtils;
import com.lyrics.on.android.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class NowPlayingFragment extends Fragment {
    /**
     * Static, so it is shared by every instance and every thread. loadLyrics writes it on the
     * background task thread, UiHandler and updateHighlight read it on the handler's thread, and
     * onDestroy clears it.
     */
    static TrackInfo currentSong = null;
    View rootView;
    private TextView titleView, artistView, lyricsView;
    private ImageView albumArt;
    private ImageView previousButton, nextButton;
    private PausePlayButton playPauseButton;
    private View emptyPlayerView, noInternetView;
    /**
     * Holds the background color the song info bar has now. onResult animates from this value to
     * the new song color, then stores the new color so the next animation starts from it.
     */
    private int barColor;
    private AdView adView;
    private ScrollView scrollView;
    /**
     * lyricsSize of -1 means the three dimensions have not been read yet. updateHighlight loads
     * all three, in pixels, the first time it gets past its early checks.
     */
    private float lyricsSize = -1, highlightedLyricsSize, highlightedExtraSpacing;
    /**
     * Index of the lyric line whose spans are applied now; -1 means none. It is reset to -1
     * whenever new lyrics text is set, so the next tick applies the spans again even for the same
     * index.
     */
    private int highlightedLine = -1;
    /**
     * Background looper used only for lyrics lookups. It is quit in onDestroy.
     */
    private LooperThread lyricsThread;
    /**
     * Bound to lyricsThread's looper. loadLyrics posts to it only while it is non-null, and
     * onDestroy sets it to null.
     */
    private LyricsWorkerHandler lyricsWorker;

    private NowPlayingTask nowPlayingTask;
    /**
     * Starts true and is true again after onStop. While it is true, requestLyrics posts nothing.
     */
    private boolean paused = true;

    /**
     * Holds at most one entry, because loadLyrics clears the map before each put. Lookups use
     * TrackInfo equality. Access in loadLyrics is synchronized because that method runs off the UI
     * thread.
     */
    private final Map<TrackInfo, DisplayState> stateCache = new HashMap<TrackInfo, DisplayState>(1);
    /**
     * Key of the song whose lyrics are shown. MSG_UPDATE_LYRICS skips a song whose getKey() equals
     * it, so the same lyrics are not redrawn and re-animated.
     */
    private String currentLyricKey = "$$$";
    /**
     * Handler() with no looper argument binds to the looper of the thread that constructs the
     * fragment. Its messages are therefore handled on that thread.
     */
    private UiHandler uiHandler = new UiHandler(this);
    /**
     * Stays null until the subscription panel has been shown once. After that, onResult tints its
     * background with each new accent color.
     */
    View startTrialView;

    /*----------------*/
    /* Activity Stuff */
    /*----------------*/

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Don't let the screen go to sleep while this fragment is active.
        Activity activity = getActivity();
        if (activity != null) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The task keeps the activity from this moment, through a weak reference, so it must be
        // built after the fragment is attached.
        nowPlayingTask = new NowPlayingTask(this);

        // The LooperThread constructor blocks until the new thread has prepared its looper, so
        // lyricsThread.looper is non-null on the next line.
        lyricsThread = new LooperThread("lyrics worker");
        lyricsWorker = new LyricsWorkerHandler(this, lyricsThread.looper);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,

                                   Bundle savedInstanceState) {
        // The layout is inflated without a parent, so container is not used here.
        rootView = inflater.inflate(R.layout.activity_now_playing, null);

        emptyPlayerView = rootView.findViewById(R.id.empty_player);
        // The empty-player prompt shows until onResult delivers a state, the subscription panel
        // appears, or the no-internet notice replaces it.
        emptyPlayerView.setVisibility(View.VISIBLE);

        // Seeds barColor with the bar's resource color so the first color animation starts from
        // what the bar shows.
        barColor = getResources().getColor(R.color.song_info_bar);

        View play_music_text = rootView.findViewById(R.id.play_music_text);
        // setElevation exists only from API 21, hence the version check and the TargetApi
        // annotation. The value is 2 dp converted to pixels by the density.
        if (ScreenUtils.isLollipopOrNewer()) {
            play_music_text.setElevation(2 * ScreenUtils.getDensity(LyricApp.instance));
        }

        play_music_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = NowPlayingFragment.this.getActivity();
                // Inside ActivityNowPlaying the prompt finishes that activity and opens the
                // supported-players screen. Inside ActivityMain it asks the activity to show that
                // list itself.
                if (activity instanceof ActivityNowPlaying) {
                    activity.finish();
                    ActivitySupportedPlayers.start(activity);
                } else if (activity instanceof ActivityMain) {
                    ((ActivityMain)activity).showSupportedPlayers();
                }
            }
        });

        // Drop the scroll view's top margin inside the main activity.
        scrollView = (ScrollView)rootView.findViewById(R.id.scroll_view);
        if (getActivity() instanceof ActivityMain) {
            final ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
            // Only LinearLayout and RelativeLayout params have their top margin zeroed; any other
            // params type is left as it is. The same params object is set again below so the
            // changed margin is applied.
            if (layoutParams instanceof LinearLayout.LayoutParams) {
                final LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutParams;
                linearParams.setMargins(linearParams.leftMargin, 0, linearParams.rightMargin, linearParams.bottomMargin);
            } else if (layoutParams instanceof RelativeLayout.LayoutParams) {
                final RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) layoutParams;
                relativeParams.setMargins(relativeParams.leftMargin, 0, relativeParams.rightMargin, relativeParams.bottomMargin);
            }
            scrollView.setLayoutParams(layoutParams);
        }

        noInternetView = rootView.findViewById(R.id.no_internets);

        albumArt = (ImageView)rootView.findViewById(R.id.art);
        lyricsView = (TextView)rootView.findViewById(R.id.lyrics);

        previousButton = (ImageView)rootView.findViewById(R.id.btn_previous);
        // Each transport button sends its command through LyricsManager. The null check covers a
        // click that arrives after the fragment has been detached.
        previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Activity activity = NowPlayingFragment.this.getActivity();
                if (activity != null) {
                    LyricsManager.sendPrevious(activity);
                }
            }
        });

        playPauseButton = (PausePlayButton) rootView.findViewById(R.id.btn_play);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Activity activity = NowPlayingFragment.this.getActivity();
                if (activity != null) {
                    LyricsManager.sendPlayPause(activity);
                }
            }
        });

        nextButton = (ImageView)rootView.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Activity activity = NowPlayingFragment.this.getActivity();
                if (activity != null) {
                    LyricsManager.sendNext(activity);
                }
            }
        });

        titleView = (TextView)rootView.findViewById(R.id.artist_name_song_name);
        artistView = (TextView)rootView.findViewById(R.id.artist_name);

        adView = (AdView)rootView.findViewById(R.id.adView);
        // Decides whether the ad view is shown, based on the current activity.
        UiHelper.updateAdVisibility(getActivity(), adView);

        // Each label gets a localized string by key, with the resource id as a fallback.
        // setTextById ignores ids that are missing from this layout.
        setTextById(R.id.no_internets_text, LocalizedStrings.getString("no_internets", R.string.no_internets));
        setTextById(R.id.play_music_text, LocalizedStrings.getString("play_music", R.string.play_music));
        setTextById(R.id.go_play_something_text, LocalizedStrings.getString("go_play_something", R.string.go_play_something));
        setTextById(R.id.sneak_peek_ended_text, LocalizedStrings.getString("sneak_peek_ended", R.string.sneak_peek_ended));
        setTextById(R.id.please_subscribe_text, LocalizedStrings.getString("please_subscribe", R.string.please_subscribe));
        setTextById(R.id.start_trial_text, LocalizedStrings.getString("start_trial", R.string.start_trial));

        return rootView;
    }

    /**
     * Sets text only when the id exists in rootView and is a TextView. Otherwise the call does
     * nothing.
     */
    private void setTextById(int id, String message) {
        View view = rootView.findViewById(id);
        if (view != null) {
            if (view instanceof TextView) {
                ((TextView)view).setText(message);
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();

        // Setting paused stops requestLyrics from posting until onStart clears it again, together
        // with the task's dismissed flag.
        paused = true;
        nowPlayingTask.dismissed = true;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // When offline, no request is made and only the no-internet notice is shown.
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            setNoInternetVisible(false);

            try {
                // acquire may throw SecurityException. In that case a dialog asks for access, and
                // its OK button closes the dialog and opens the notification settings.
                LyricsManager.acquire();
            } catch (SecurityException e) {
                final MaterialDialogBuilder builder = new MaterialDialogBuilder(getActivity())
                        .setTitle(LocalizedStrings.getString("grant_access", R.string.grant_access));
                String message = LocalizedStrings.getString("grant_access_needed", R.string.grant_access_needed);
                builder.message = message;
                // The message is stored on the builder and, if the dialog holder already exists,
                // also pushed into it, so it shows either way.
                if (builder.holder != null) {
                    builder.holder.setMessageText(message);
                }
                builder.addButton("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            builder.dialog.dismiss();
                        } catch (Exception ex) {
                            // Ignore
                        }
                        UiHelper.openNotificationSettings(NowPlayingFragment.this.getActivity());
                    }
                });
                builder.show();
            }
            // The request is still made after the permission dialog is shown. requestLyrics itself
            // does nothing if paused or if the task is gone.
            requestLyrics(null);
        } else {
            setNoInternetVisible(true);
        }
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Pairs with LyricsManager.acquire() in onResume.
        LyricsManager.release();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        // onStart runs before onResume, so clearing paused here lets onResume's requestLyrics post
        // its request.
        paused = false;
        nowPlayingTask.dismissed = false;

        // Reset the lyrics guard so the current song is displayed again.
        {
            UiHandler uiHandler = this.uiHandler;
            if (uiHandler != null) {
                currentLyricKey = "";
                // Sends the last known song back through the lyrics display path, so its text is
                // shown again after the fragment returns.
                uiHandler.obtainMessage(UiHandler.MSG_UPDATE_LYRICS, currentSong).sendToTarget();
            }
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (nowPlayingTask != null) {
            // Stops the task and quits the lyrics looper. Nulling lyricsWorker afterwards makes
            // any later loadLyrics skip the lookup post.
            nowPlayingTask.quit();
        }

        if (lyricsThread != null) {
            lyricsThread.looper.quit();
        }

        nowPlayingTask = null;

        lyricsThread = null;
        lyricsWorker = null;

        // Because currentSong is static, clearing it stops a later instance from starting with
        // this fragment's track. Clearing stateCache drops the cached bitmaps too.
        currentSong = null;
        stateCache.clear();
    }

    /*
     * Make a request for the given key (current song title).  If the key is
     * null, whatever track is current is accepted.
     */
    final void requestLyrics(String key) {
        // TaskRequest is an inner class of NowPlayingTask, so it is created through the task
        // instance. A null key lets doInBackground accept any current track.
        if (!paused && nowPlayingTask != null) {
            NowPlayingTask.TaskRequest request = nowPlayingTask.new TaskRequest();
            request.key = key;
            nowPlayingTask.post(request);
        }
    }

    public final void refreshAfterPurchase() {
        Logger.logError("Learned of successful purchase");
        // Waits one second on a fresh thread, then resets the shown-lyrics key, trims the provider
        // cache with a forced flag and requests the current track again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignore
                }
                Logger.logError("trying to force update current song");
                NowPlayingFragment.this.currentLyricKey = "";
                LyricProvider.trimCache(true);
                NowPlayingFragment.this.requestLyrics(null);
            }
        }).start();
    }

    /*-----------*/
    /* Mechanics */
    /*-----------*/

    //
    // Gather all song fields we need and then load them into our cache, if
    // necessary.
    //
    // Runs on a non-ui thread!
    //
    private Object loadLyrics(TrackInfo mediaSong) {
        // Runs inside NowPlayingTask.doInBackground. The DisplayState it returns is applied by
        // onResult.
        boolean updated_album_art = false;
        boolean show_previous_btn = true;

        // A different track simply replaces currentSong. An equal track that arrives as a new
        // object inherits any colors (-1 means unresolved) and bitmaps (null) that it lacks from
        // the old object, so a refresh does not lose resolved art and colors.
        if (currentSong == null || !currentSong.equals(mediaSong)) {
            currentSong = mediaSong;
        } else if (currentSong != mediaSong) {
            TrackInfo old = currentSong;
            if (old.pausePlayColor != -1 && mediaSong.pausePlayColor == -1) {
                mediaSong.pausePlayColor = old.pausePlayColor;
            }
            if (old.songColor != -1 && mediaSong.songColor == -1) {
                mediaSong.songColor = old.songColor;
            }
            if (old.altColor != -1 && mediaSong.altColor == -1) {
                mediaSong.altColor = old.altColor;
            }
            if (old.highlightColor != -1 && mediaSong.highlightColor == -1) {
                mediaSong.highlightColor = old.highlightColor;
            }
            if (old.albumArt != null && mediaSong.albumArt == null) {
                mediaSong.albumArt = old.albumArt;
            }
            if (old.blurredBitmap != null && mediaSong.blurredBitmap == null) {
                mediaSong.blurredBitmap = old.blurredBitmap;
            }
            currentSong = mediaSong;
        }

        DisplayState state = null;
        // Finds or creates the single cached state for this track. A new track evicts the previous
        // one's state first.
        synchronized (stateCache) {
            if (stateCache.containsKey(currentSong)) {
                state = stateCache.get(currentSong);
            }

            if (state == null) {
                state = new DisplayState();
                state.song = currentSong;

                stateCache.clear();
                stateCache.put(currentSong, state);
            }
        }

        // A track that fails isValid is sent to the worker for a lookup. removeMessages first
        // drops any queued request, so only the newest track waits. A valid track goes straight to
        // the UI for display.
        if (!currentSong.isValid()) {
            Handler handler = lyricsWorker;
            if (handler != null) {
                handler.removeMessages(LyricsWorkerHandler.MSG_REQUEST);
                handler.obtainMessage(LyricsWorkerHandler.MSG_REQUEST, currentSong).sendToTarget();
            }
        } else {
            // Force the lyrics refresh.
            UiHandler uiHandler = this.uiHandler;
            if (uiHandler != null) {
                uiHandler.obtainMessage(UiHandler.MSG_UPDATE_LYRICS, currentSong).sendToTarget();
            }
        }

        // Art is reprocessed when the state has none or holds a different Bitmap object than the
        // track. The blur is made once per TrackInfo and kept on it.
        if (state.albumBitmap == null || state.albumBitmap != mediaSong.albumArt) {

            if (mediaSong.blurredBitmap == null) {
                if (mediaSong.albumArt != null) {
                    // The art is scaled to at most 200 px per side before blurring. For example,
                    // 600x600 art becomes 200x200, and 150x400 becomes 150x200.
                    int w = Math.min(mediaSong.albumArt.getWidth(), 200);
                    int h = Math.min(mediaSong.albumArt.getHeight(), 200);
                    Bitmap scaledBitmap = UiHelper.scaleBitmap(mediaSong.albumArt, w, h);
                    mediaSong.blurredBitmap = UiHelper.blurBitmap(LyricApp.instance, scaledBitmap);
                }
            }

            state.blurredBitmap = mediaSong.blurredBitmap;
            state.albumBitmap = mediaSong.albumArt;
            // The pending flags tell onResult which parts need reapplying. onResult clears them
            // after use.
            state.albumArtPending = true;

            updated_album_art = true;
        }

        // Colors are resolved again when the art changed, or when the state has no song color yet
        // (0).
        if (updated_album_art || state.songColor == 0) {
            mediaSong.resolveColors();
            state.songColor = mediaSong.songColor;

            mediaSong.resolveColors();
            state.pausePlayColor = mediaSong.pausePlayColor;
            state.accentColor = mediaSong.getAccentColor();

            state.colorPending = true;
        }

        // The previous button stays visible unless the player registered for the track's package
        // reports that it lacks media-button support.
        if (mediaSong.packageName != null && mediaSong.packageName.length() > 0) {
            MusicApp musicApp = PlayerRegistry.findPlayer(mediaSong.packageName);
            if (musicApp != null) {
                show_previous_btn = musicApp.supportsMediaButton();
            }
        }

        state.showPreviousButton = show_previous_btn;

        return state;
    }

    private void scheduleUpdate(long from_now) {
        UiHandler uiHandler = this.uiHandler;
        if (uiHandler != null) {
            // Removing pending ticks before sending keeps at most one highlight tick queued. The
            // message obtained just above is not queued yet, so the removal does not affect it.
            Message msg = uiHandler.obtainMessage(UiHandler.MSG_UPDATE_HIGHLIGHT);
            uiHandler.removeMessages(UiHandler.MSG_UPDATE_HIGHLIGHT);
            uiHandler.sendMessageDelayed(msg, from_now);
        }
    }

    // ===========================================================
    // Innerclasses
    // ===========================================================

    private final class DisplayState {
        /**
         * The track this state was built for. onResult reads its title and artist.
         */
        public TrackInfo song;
        /**
         * Stays 0 until colors are resolved. onResult skips the bar animation while it is 0.
         */
        public int songColor;
        public int pausePlayColor;
        public boolean showPreviousButton;
        public int accentColor;

        /**
         * The unblurred art this state was built from. loadLyrics compares it by reference to
         * detect new art.
         */
        public Bitmap albumBitmap;
        public Bitmap blurredBitmap;

        /**
         * Set by loadLyrics and cleared by onResult once applied, so a repeated result for the
         * same track does not reset the image or replay the color animation.
         */
        public boolean albumArtPending;
        public boolean colorPending;
    }

    /**
     * Handles asynchronous lookup requests in a background thread.
     */
    public static final class LyricsWorkerHandler extends Handler {
        /**
         * What code for a lookup request. Its payload is the TrackInfo to fill.
         */
        private static final int MSG_REQUEST = 6;
        /**
         * Weak, so a queued message does not keep a destroyed fragment alive.
         */
        WeakReference<NowPlayingFragment> owner;

        LyricsWorkerHandler(NowPlayingFragment fragment, Looper looper) {
            super(looper);
            owner = new WeakReference<NowPlayingFragment>(fragment);
        }

        @Override
        public final void handleMessage(Message message) {
            NowPlayingFragment fragment = owner.get();
            // Requests that arrive while the fragment is detached, or while the app is not in use,
            // are dropped without notifying the UI.
            if (fragment.getActivity() == null) return;
            if (!LyricApp.isInUse()) {
                return;
            }
            switch (message.what) {
                case MSG_REQUEST: {
                    TrackInfo song = (TrackInfo) message.obj;

                    while (true) {
                        boolean countrySupported;
                        // A stored country index of 0 means none is stored yet. The index is
                        // detected and stored only when detection returns non-zero, and the
                        // country counts as supported only if a non-empty code passes
                        // LyricsLookup.
                        if (LyricPrefs.getStoredCountryIndex() == 0) {
                            int countryIndex = CountryDetector.getCountryIndex(LyricApp.instance);
                            if (countryIndex != 0) {
                                LyricPrefs.setStoredCountryIndex(countryIndex);

                                String countryCode = CountryDetector.getCountryCode(LyricApp.instance);
                                if (countryCode != null && countryCode.length() > 0) {
                                    countrySupported = LyricsLookup.isCountrySupported(countryCode);
                                } else {
                                    countrySupported = false;
                                }
                            } else {
                                countrySupported = false;
                            }
                        } else {
                            countrySupported = LyricsLookup.isCountrySupported(CountryDetector.getCountryCode(LyricApp.instance));
                        }

                        // A lookup runs only for a supported country and only when the track has
                        // no result yet. The break after it leaves the loop, so at most one query
                        // runs per pass.
                        if (countrySupported && song.lyrics == null) {
                            // Query for lyrics.
                            MusicApp player = PlayerRegistry.findPlayer(song.packageName);
                            // Falls back to sort order 1 when no registered player matches the
                            // package. The value is passed to the query as a string.
                            int playerSortOrder = 1;
                            if (player!=null) {
                                playerSortOrder = player.getSortOrder();
                            }
                            LyricsLookup.LyricsResult result = LyricsLookup.queryLyrics(LyricApp.instance, song.title, song.artist, song.album, "", String.valueOf(playerSortOrder));
                            if (result != null) {
                                if (result.code == 0) {
                                    if (result.hasLines()) {
                                        StringBuilder text = new StringBuilder();

                                        // Joins the lines into one text, each ending in a newline,
                                        // and records each line's character range. For example,
                                        // lines ["Hi","","Yo"] give "Hi\n\nYo\n", lineStarts
                                        // [0,3,4] and lineEnds [3,4,7].
                                        song.lineStarts = new int[result.getLineCount()];
                                        song.lineEnds = new int[result.getLineCount()];

                                        for (int i = 0; i < result.getLineCount(); i++) {
                                            song.lineStarts[i] = text.length();
                                            text.append(result.lines[i].length() > 0 ? result.lines[i] + "\n" : "\n");
                                            song.lineEnds[i] = text.length();
                                        }

                                        song.lyricsText = text.toString();
                                    } else {
                                        song.lyricsText = result.lyrics;
                                    }
                                }

                                // The result is kept even when its code is non-zero. This stops a
                                // repeat lookup, and the UI then shows result.errorMessage.
                                song.lyrics = result;
                            }
                            break;
                        }

                        // After a purchase, drop the lyrics and query them again.
                        if (!PurchaseManager.isPurchaseDone() || song.lyrics == null || song.lyrics.code != 0
                                || !PurchaseManager.getSubscriptionState().equals("kdl")) {
                            break;
                        }
                        song.lyrics = null;
                        Logger.logDebug("We purchased, get lyrics again");
                    }

                    // Tell the UI we got LyricResult.
                    UiHandler uiHandler = fragment.uiHandler;
                    // The UI is notified after every request, successful or not, with the same
                    // TrackInfo object that was filled in place.
                    if (uiHandler != null) {
                        uiHandler.obtainMessage(UiHandler.MSG_UPDATE_LYRICS, message.obj).sendToTarget();
                    }

                    break;
                }
            }
        }
    }

    /**
     * Runs on the thread that built the fragment. It handles two messages: showing a song's lyrics
     * or error, and the repeating highlight tick.
     */
    private static final class UiHandler extends Handler {
        private static final int MSG_UPDATE_LYRICS = 7;
        private static final int MSG_UPDATE_HIGHLIGHT = 5;
        WeakReference<NowPlayingFragment> owner;

        UiHandler(NowPlayingFragment fragment) {
            owner = new WeakReference<NowPlayingFragment>(fragment);
        }

        @Override
        public final void handleMessage(Message msg) {
            final NowPlayingFragment fragment = owner.get();
            // Messages that arrive after the fragment has been collected are ignored, and so is
            // any tick that would reschedule itself.
            if (fragment == null) return;
            if (!LyricApp.isInUse()) {
                return;
            }
            switch (msg.what) {
                case MSG_UPDATE_HIGHLIGHT: {
                    long next;
                    if (LyricApp.isInUse()) {
                        TrackInfo currentSong = NowPlayingFragment.currentSong;
                        if (currentSong != null) {
                            long lyricsPosition = currentSong.positionMs;
                            // While playState is 1, the time elapsed on the playback clock is
                            // added to the last reported position, to estimate where playback is
                            // now.
                            if (currentSong.playState == 1) {
                                lyricsPosition += currentSong.playbackClock.elapsedMillis();
                            }
                            // The delay is capped at 100 ms, so a return of 2500 still schedules
                            // the next tick 100 ms later.
                            next = Math.min(fragment.updateHighlight(lyricsPosition), 100);
                        } else {
                            next = 100;
                        }
                    } else {
                        next = 500;
                    }
                    // The tick always reschedules itself. It stops only when MSG_UPDATE_LYRICS
                    // removes the pending tick for an error or for lyrics without timed lines.
                    fragment.scheduleUpdate(next);
                    break;
                }
                case MSG_UPDATE_LYRICS: {
                    // Display the lyrics or the error message.
                    TrackInfo song = (TrackInfo) msg.obj;

                    try {
                        // If this is a new, valid song, display its lyrics, or its error
                        // message if the lookup failed.
                        if (!fragment.currentLyricKey.equals(song.getKey()) && song.isValid()) {
                            LyricsLookup.LyricsResult result = song.lyrics;
                            // A non-zero code shows the lookup's error message and stops highlight
                            // ticks.
                            if (result.code != 0) {
                                // Display the error message in the lyrics area
                                fragment.lyricsView.setText(song.lyrics.errorMessage);
                                UiHandler uiHandler = fragment.uiHandler;
                                if (uiHandler != null) {
                                    uiHandler.removeMessages(MSG_UPDATE_HIGHLIGHT);
                                }
                            } else {
                                // With access, ActivityMain's promos are refreshed. Then the
                                // subscription panel is shown when a purchase is done, or hidden
                                // when it is not.
                                if (PurchaseManager.hasAccess()) {
                                    Activity activity = fragment.getActivity();
                                    if (activity != null) {
                                        if (activity instanceof ActivityMain)
                                        {
                                            ((ActivityMain)activity).refreshPromos();
                                        }
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (PurchaseManager.isPurchaseDone()) {
                                                    fragment.setNoInternetVisible(false);
                                                    fragment.hideEmptyPlayer();
                                                    // Showing this panel also hides the no-internet
                                                    // notice and the empty-player prompt, and wires its
                                                    // start-trial text to launch a purchase.
                                                    fragment.rootView.findViewById(R.id.subscription_needed).setVisibility(View.VISIBLE);
                                                    fragment.startTrialView = fragment.rootView.findViewById(R.id.start_trial_text);
                                                    fragment.startTrialView.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            PurchaseManager.launchPurchase(fragment.getActivity(),"NowPlaying", "NowPlaying");
                                                        }
                                                    });
                                                    TrackInfo currentSong = NowPlayingFragment.currentSong;
                                                    if (currentSong != null) {
                                                        // The accent color multiplies the button
                                                        // background's colors, tinting it to the song.
                                                        fragment.startTrialView.getBackground().setColorFilter(
                                                                currentSong.getAccentColor(),
                                                                PorterDuff.Mode.MULTIPLY);
                                                    }
                                                } else {
                                                    fragment.hideSubscriptionNeeded();
                                                }
                                            }
                                        });
                                    }
                                }

                                // Lyrics are valid.
                                if (!song.lyrics.hasLines()) {
                                    // Display plain ol' non-highlighted lyrics text
                                    fragment.lyricsView.setText(song.lyricsText);
                                    UiHandler uiHandler = fragment.uiHandler;
                                    if (uiHandler != null) {
                                        uiHandler.removeMessages(MSG_UPDATE_HIGHLIGHT);
                                    }
                                } else {
                                    // Show these lyrics, and highlight their current line on the
                                    // next update tick.
                                    fragment.lyricsView.setText(song.lyricsText);
                                    // A delay of 0 makes the first highlight pass run as soon as
                                    // the queue reaches it, replacing any pending tick.
                                    fragment.scheduleUpdate(0);
                                }

                                // Animate updated lyrics
                                Animation a = new AlphaAnimation(0.0f, 1.0f);
                                // A 200 ms fade-in that slows toward the end, played each time a
                                // new song's lyrics are shown.
                                a.setInterpolator(new DecelerateInterpolator());
                                a.setDuration(200);
                                fragment.lyricsView.startAnimation(a);
                                // setText just replaced any highlight spans, so the line is marked
                                // unapplied and the next tick applies them again.
                                fragment.highlightedLine = -1;
                            }

                            // Remember which song is displayed.
                            fragment.currentLyricKey = song.getKey();
                        }
                    } catch (Exception ex) {
                        // Any failure while displaying, such as a song with no result, is logged
                        // so the handler keeps running.
                        Logger.logException(ex);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Applies the highlight for the given playback position and returns the delay in milliseconds
     * before the next check. The return is 100 whenever it exits early.
     */
    private long updateHighlight(long lyricsPosition) {
        long nextCheckMs = 100;
        
        Activity context = getActivity();
        // No work is done while the activity is gone or finishing.
        if (context == null || context.isFinishing()) {
            return nextCheckMs;
        }

        TextView updatedLyricsView = lyricsView;
        TrackInfo song = currentSong;

        //
        // Check state
        //
        LyricsLookup.LyricsResult lyricsResult = song.lyrics;

        if (lyricsResult != null && updatedLyricsView != null && song != null) {   // bail if all relevant variables aren't set
            if (!song.isValid() || !lyricsResult.hasLines()) {
                return nextCheckMs;
            }

            // Bail out until the lyrics text has a layout.
            Layout lyricLayout = updatedLyricsView.getLayout();
            // getLayout() is null until the text has been laid out, so the tick waits.
            if (lyricLayout == null) {
                return nextCheckMs;
            }

            if (lyricsSize == -1) {
                lyricsSize = context.getResources().getDimension(R.dimen.lyrics_size);
                highlightedLyricsSize = getResources().getDimension(R.dimen.highlighted_lyrics_size);
                highlightedExtraSpacing = getResources().getDimension(R.dimen.highlighted_lyrics_extra_line_spacing);
            }

            // Determine which line index to highlight: the last line whose timestamp is
            // at least 200 ms behind the current position.
            int index = 0;
            int position = ((int) lyricsPosition) - 200;
            for (int i = lyricsResult.lines.length - 1; i > 0; i--) {
                if (lyricsResult.timestamps[i] != 0 && position >= lyricsResult.timestamps[i]) {
                    index = i;
                    break;
                }
            }

            position = ((int) lyricsPosition);
            int diffToNextMs = 100;
            // Finds the highest line (above 0) whose timestamp minus 100 has been reached, and
            // takes the next line's timestamp as the delay. At the last line the inner check fails
            // and the loop moves down, so the line below supplies the last line's timestamp. The
            // caller caps the delay at 100 anyway.
            for (int j = lyricsResult.lines.length - 1; j > 0; j--) {
                if (lyricsResult.timestamps[j] != 0 && position >= lyricsResult.timestamps[j] - 100) {
                    if (j < lyricsResult.lines.length - 1) {
                        // take the following entry's timestamp
                        diffToNextMs = lyricsResult.timestamps[j + 1];
                        break;
                    }
                }
            }
            nextCheckMs = diffToNextMs;
            
            // Spans are rebuilt only when the line changes, so most ticks only compute delays.
            if (highlightedLine != index) {
                highlightedLine = index;

                int posToMakeVisible = song.lineStarts[index];
                int lineCount = updatedLyricsView.getLineCount();

                // Re-highlight the active line
                Spannable formatted = Spannable.Factory.getInstance().newSpannable(song.lyricsText);

                int start = song.lineStarts[index];
                int end = song.lineEnds[index];

                song.resolveColors();
                int highlightColor = song.highlightColor;
                // A line that is only a newline (length 1) gets no spans and no scroll, but
                // highlightedLine still records it.
                if (end - start > 1) {
                    formatted.setSpan(new ForegroundColorSpan(highlightColor),
                            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    formatted.setSpan(new StyleSpan(Typeface.BOLD_ITALIC),
                            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    float lineHeight = highlightedLyricsSize + highlightedExtraSpacing;
                    // Dividing by density gives a value that DensityLineHeightSpan multiplies by
                    // paint.density again. For example, 40 px plus 8 px at density 2 becomes 24,
                    // which is drawn as 48 px.
                    lineHeight /= ScreenUtils.getDensity(LyricApp.instance);

                    // Scales the highlighted line relative to the normal size, so two dimensions
                    // of 24 and 18 give a factor of about 1.33.
                    float sizeFactor = highlightedLyricsSize / lyricsSize;
                    formatted.setSpan(new RelativeSizeSpan(sizeFactor),
                            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    formatted.setSpan(new DensityLineHeightSpan((int) lineHeight),
                            start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    updatedLyricsView.setText(formatted);

                    // Maps the lyric line to a layout line. Each lyric line ends in a newline, so
                    // with wrapping its layout line number is at least its lyric index, and the
                    // search can start there.
                    for (int i = index; i < lineCount; i++) {
                        if (lyricLayout.getLineStart(i) == posToMakeVisible) {
                            index = i;
                            break;
                        }
                    }

                    // Keep two lines above the highlighted one in view
                    index -= 2;
                    index = Math.max(0, index);

                    try {
                        // Scroll the highlighted line closer to the top
                        int top = lyricLayout.getLineTop(index);
                        scrollView.scrollTo(0, top);
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }
            }
        }

        return nextCheckMs;
    }

    /**
     * Forces a line to a given height. The stored value is scaled by the paint's density when a
     * paint is provided.
     */
    private static final class DensityLineHeightSpan implements LineHeightSpan.WithDensity {
        private int heightPx;
        /**
         * Shared by all instances and computed once: the ratio of capital letters' measured top to
         * the font ascent, taken at text size 100.
         */
        private static float ascentRatio = 0;

        public DensityLineHeightSpan(int heightPx) {
            this.heightPx = heightPx;
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
            // Without a paint there is no density scaling, so heightPx is used unscaled.
            chooseHeight(text, start, end, spanstartv, lineHeight, fm, null);
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm, TextPaint paint) {
            int desiredHeight = heightPx;
            if (paint != null) {
                desiredHeight = (int) (desiredHeight * paint.density);
            }

            // If the font's own height is smaller than the wanted height, the line is grown upward
            // by moving top and ascent up by the shortfall. Bottom and descent stay.
            final int origHeight = fm.bottom - fm.top;
            // Example: top -40, bottom 10 gives origHeight 50. A desired height of 60 moves top to
            // -50 and ascent up by 10.
            boolean alter = origHeight < desiredHeight;
            if (alter) {
                fm.top = fm.bottom - desiredHeight;
                fm.ascent -= desiredHeight - origHeight;
            } else {
                // normal calculations:
                if (ascentRatio == 0) {
                    Paint notePaint = new Paint();
                    notePaint.setTextSize(100);
                    Rect rect = new Rect();
                    notePaint.getTextBounds("ABCDEFG", 0, 7, rect);
                    float ascentwithfaketextsize = notePaint.ascent();
                    int top = rect.top;
                    ascentRatio = ((float) top) / ascentwithfaketextsize;
                }

                int ascent;
                // The estimated glyph ascent in pixels is the font top scaled by the cached ratio.
                // For example, top -40 with ratio 0.7 gives 28.
                ascent = (int) Math.ceil(-fm.top * ascentRatio);

                // With descent 8 and ascent 28: a desired height of 40 leaves 32, which is at
                // least 28, so top becomes -30 and ascent -32. A desired height of 30 leaves 22,
                // so the next branch gives top and ascent -28 with bottom and descent 2. A desired
                // height of 20 is under 28, so the last branch applies.
                if (desiredHeight - fm.descent >= ascent) {
                    // push the line to the top of its container.
                    fm.top = fm.bottom - desiredHeight;
                    // ascent is measured from baseline.
                    fm.ascent = fm.descent - desiredHeight;
                } else if (desiredHeight >= ascent) {
                    // for short desiredHeights.
                    fm.top = fm.ascent = -ascent;
                    fm.bottom = fm.descent = desiredHeight + fm.top;
                } else {
                    // force super short heights here
                    //
                    // ascent is 100% of desiredHeight.
                    fm.top = fm.ascent = -desiredHeight;
                    fm.descent = 0;
                    fm.bottom = 0;
                }
            }
        }
    }

    /**
     * Assumes the layout contains subscription_needed; findViewById returning null here would
     * throw.
     */
    final void hideSubscriptionNeeded() {
        View subscriptionNeeded = rootView.findViewById(R.id.subscription_needed);
        subscriptionNeeded.setVisibility(View.GONE);
    }

    final void hideEmptyPlayer() {
        emptyPlayerView.setVisibility(View.GONE);
    }

    /**
     * Showing the notice hides the empty-player prompt, the subscription panel and the lyrics.
     * Hiding it touches only the notice, and onResult makes the lyrics visible again.
     */
    private void setNoInternetVisible(boolean show) {
        if (show) {
            noInternetView.setVisibility(View.VISIBLE);
            hideEmptyPlayer();
            hideSubscriptionNeeded();
            scrollView.setVisibility(View.GONE);
        } else {
            noInternetView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a low-priority thread with its own Looper, so handlers can be bound to that thread
     * right after the constructor returns.
     */
    private static final class LooperThread implements Runnable {
        private final Object lock = new Object();

        Looper looper;

        LooperThread(String name) {
            Thread thread = new Thread(null, this, name);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();

            // Waits until run() has published the looper. The loop guards against spurious
            // wakeups, and an interrupt is ignored so waiting continues.
            synchronized (lock) {
                while (looper == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        @Override
        public final void run() {
            // The looper is prepared and stored under the lock, so the notified constructor sees
            // it. Looper.loop then runs until looper.quit() in onDestroy.
            synchronized (lock) {
                Looper.prepare();
                looper = Looper.myLooper();
                lock.notifyAll();
            }
            Looper.loop();
        }
    }

    /**
     * Loads the current track's display state in a background thread.
     */
    private static final class NowPlayingTask extends ActivityTaskHandler {
        /**
         * Weak references, so a queued request does not keep the fragment or activity alive.
         */
        private final WeakReference<NowPlayingFragment> fragment;
        private final WeakReference<Activity> activity;

        public NowPlayingTask(NowPlayingFragment fragment) {
            super("nps", fragment.getActivity(), 2, Logger.getInstance());
            this.fragment = new WeakReference<NowPlayingFragment>(fragment);
            activity = new WeakReference<Activity>(fragment.getActivity());
        }

        @Override
        protected final Object doInBackground(Object obj) {
            Activity activity = this.activity.get();
            Object result = null;
            NowPlayingFragment fragment = this.fragment.get();

            // Produces a result only when both references are alive, the request is a TaskRequest
            // and the network is up. Otherwise null goes to onResult.
            if (activity == null || fragment == null) return result;

            if (obj instanceof TaskRequest && NetworkUtils.isNetworkConnected(activity)) {
                TrackInfo track = LyricsManager.getCurrent();
                if (track != null) {
                    TaskRequest request = (TaskRequest) obj;
                    // A null key accepts whatever track is current. Otherwise the key must equal
                    // the current track's title, and the title must be non-null.
                    if (request.key == null || request.key.equals(track.title)) {
                        if (track.title != null) {  // make sure the title is set
                            result = fragment.loadLyrics(track);
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onResult(Object obj, Object result) {
            try {
                Activity activity = this.activity.get();
                NowPlayingFragment fragment = this.fragment.get();

                if (activity == null || fragment == null) return;

                // Only a DisplayState result updates the views. Its pending flags decide whether
                // art and colors are applied again.
                if (obj instanceof TaskRequest && result != null && result instanceof DisplayState) {
                    DisplayState state = (DisplayState) result;

                    fragment.setNoInternetVisible(false);
                    fragment.scrollView.setVisibility(View.VISIBLE);

                    // The button reflects whether LyricsManager reports an active session, not the
                    // track's own play state.
                    if (LyricsManager.isActive()) {
                        fragment.playPauseButton.setIsPlaying(PlayState.PLAYING);
                    } else {
                        fragment.playPauseButton.setIsPlaying(PlayState.PAUSED);
                    }

                    fragment.emptyPlayerView.setVisibility(View.GONE);

                    if (state.albumArtPending) {
                        fragment.albumArt.setImageBitmap(state.blurredBitmap);
                        state.albumArtPending = false;
                    }

                    if (state.colorPending) {
                        int color = state.songColor;
                        int prevColor = fragment.barColor;

                        // An unresolved color (0) skips the animation and the tint, but the
                        // pending flag is still cleared below.
                        if (color != 0) {
                            ObjectAnimator anim = ObjectAnimator
                                    .ofInt(fragment.rootView.findViewById(R.id.songinfo), "backgroundColor", prevColor, color);

                            anim.setDuration(200);
                            // ArgbEvaluator blends each color channel separately over the 200 ms,
                            // so the bar fades between colors.
                            anim.setEvaluator(new ArgbEvaluator());
                            anim.start();

                            if (fragment.startTrialView != null) {
                                fragment.startTrialView.getBackground().setColorFilter(
                                        state.accentColor,
                                        PorterDuff.Mode.MULTIPLY);
                            }

                            fragment.barColor = state.songColor;
                            fragment.playPauseButton.setPausePlayColor(state.pausePlayColor);
                        }

                        state.colorPending = false;
                    }

                    // A layout without an artist view puts "title | artist" in the title view.
                    // setSelected is needed for a marquee-ellipsized TextView to scroll.
                    if (fragment.titleView != null && fragment.artistView == null) {
                        if (state.song.title != null && state.song.artist != null) {
                            fragment.titleView.setText(state.song.title + " | " + state.song.artist);
                        } else {
                            if (state.song.title != null) {
                                fragment.titleView.setText(state.song.title);
                            } else {
                                fragment.titleView.setText("");
                            }
                        }
                        fragment.titleView.setSelected(true);
                    } else {
                        if (state.song.title != null) {
                            fragment.titleView.setText(state.song.title);
                        } else {
                            fragment.titleView.setText("");
                        }

                        if (state.song.artist != null) {
                            fragment.artistView.setText(state.song.artist);
                        } else {
                            fragment.artistView.setText("");
                        }
                    }

                    // INVISIBLE keeps the button's space, so the other controls do not shift when
                    // the player lacks previous support.
                    if (state.showPreviousButton) {
                        fragment.previousButton.setVisibility(View.VISIBLE);
                    } else {
                        fragment.previousButton.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // A null result shows the notice only when offline. Other null results leave
                    // the views unchanged.
                    if (!NetworkUtils.isNetworkConnected(activity)) {
                        fragment.setNoInternetVisible(true);
                    }
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        private final class TaskRequest {
            /**
             * Null accepts any current track. Otherwise it is matched against the current track's
             * title.
             */
            String key;
        }
    }
}

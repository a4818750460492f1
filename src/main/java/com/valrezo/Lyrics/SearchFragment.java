/*
 * Shows a list of music players, each labelled with how well it is supported, and lets the user
 * open one, read how to set it up, or email a support request with the app's log attached.
 * onCreate fills players from PlayerRegistry and creates the InstructionsLoader. onCreateView then
 * binds the list to a PlayerListAdapter and posts a RefreshSignal, so the loader builds the labels
 * and icons that rows read by position. A tap jumps to the now playing screen, shows the inline
 * setup panel, posts a PlayerTarget whose fetched instructions come back as a dialog, or launches
 * the player or opens its store page. onResume swaps the setup panel back to the list.
 */
package com.valrezo.Lyrics;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.valrezo.Lyrics.players.MusicApp;
import com.valrezo.Lyrics.players.MusicApp.MusicAppKind;
import com.valrezo.tools.ActivityTaskHandler;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.LocaleUtils;
import com.valrezo.tools.LocalizedStrings;
import com.valrezo.tools.Logger;
import com.valrezo.tools.NetworkUtils;
import com.valrezo.tools.ScreenUtils;
import com.valrezo.tools.StorageSettings;
import com.lyrics.on.android.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SearchFragment extends Fragment
{
    /**
     * Set in onCreateView and cleared in onDestroyView, so setTextById may only run while a view
     * exists.
     */
    private View rootView = null;

    private AdView adView;
    private Bitmap defaultIcon;

    /**
     * Backs the adapter, so a row position is also an index into this list. playerLabels and
     * playerIcons are filled later in the same order, on the loader's thread while the list reads
     * them.
     */
    private List<MusicApp> players = new ArrayList<>();

    /**
     * Index i holds the label of players.get(i); the adapter shows a blank name for any row whose
     * label has not been added yet.
     */
    private List<String> playerLabels = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Index i holds the icon of players.get(i). It is cleared in onDestroyView, and rows past its
     * size show the generic icon.
     */
    private List<Drawable> playerIcons = Collections.synchronizedList(new ArrayList<Drawable>());

    private ListView listView;

    private PlayerListAdapter adapter;

    /**
     * The inline setup panel and the list's container; showSetupInstructions and showList toggle
     * them so that only one is visible.
     */
    View setupInstructions;
    View listContainer;

    /**
     * Created in onCreate, before onCreateView posts to it, and quit in onDestroy. Both the
     * refresh work and the instructions lookup go through it.
     */
    private InstructionsLoader loader;


    /**
     * Silently skips ids that are missing from the layout or that are not TextViews, so one layout
     * can carry only some of the texts.
     */
    private void setTextById(int id, String text)
    {
        View v = rootView.findViewById(id);
        if (v != null && v instanceof TextView)
        {
            ((TextView) v).setText(text);
        }
    }

    /**
     * Launches the given music player if it is installed, otherwise handles it as a download.
     */
    private static void launchPlayer(Activity activity, String packageName)
    {
        // A null activity or package name makes this a no-op. That happens if a click arrives
        // after the fragment has been detached.
        if (activity != null && packageName != null)
        {
            try
            {
                // First check to see if the app was actually installed
                if (NetworkUtils.isPackageInstalled(activity, packageName))
                {
                    // Attempt to launch the intent for the app
                    Intent intent = NetworkUtils.getLaunchIntent(activity, packageName, Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    if (intent != null)
                    {
                        // The launched player gets this flag as an extra; the new task and single
                        // top flags above bring an already running player forward rather than
                        // stacking a new copy.
                        intent.putExtra("EnableLyrics", true);
                        // Launch an intent to start the music player
                        activity.startActivity(intent);
                        AnalyticsTracker.trackInstalledPlayerClicked(packageName);
                    }
                }
                else
                {
                    // Not installed, so treat it as a download
                    UiHelper.openStorePage(packageName);

                    AnalyticsTracker.trackMissingPlayerClicked(packageName);
                }
            }
            catch (ActivityNotFoundException e)
            {
                // Only a missing activity is caught here, whether from startActivity or from the
                // store page, so a failed launch is logged instead of crashing the click handler.
                Logger.logException(e);
            }
        }
    }

    /**
     * Shows the in-line setup panel for the given player instead of the list.
     */
    private void showSetupInstructions(final MusicApp player)
    {
        // Callers reach this from click handlers; runOnUiThread runs the body at once when already
        // on the main thread and posts it otherwise.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (setupInstructions != null)
                {
                    setupInstructions.setVisibility(View.VISIBLE);
                    listContainer.setVisibility(View.GONE);

                    ImageView icon = (ImageView) setupInstructions.findViewById(R.id.music_player_icon);

                    // An installed player shows its own icon from UiHelper, and a missing one
                    // shows the generic icon; tapping either launches the player or opens its
                    // store page.
                    if (NetworkUtils.isPackageInstalled(LyricApp.instance, player.getPackageName()))
                    {
                        Drawable storeIcon = UiHelper.getAppIcon(player.getPackageName(), LyricApp.instance, true);
                        icon.setImageDrawable(storeIcon);
                    }
                    else
                    {
                        icon.setImageResource(R.drawable.generic_app_icon);
                    }

                    icon.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            launchPlayer(getActivity(), player.getPackageName());
                        }
                    });

                    TextView playText = (TextView) setupInstructions.findViewById(R.id.go_play_in_format);
                    String playStr = String.format(
                            LocalizedStrings.getString("play_music_in_player", R.string.play_music_in_player),
                            player.getLabel(LyricApp.instance));

                    // In Japanese the formatted string with the player's name is replaced by the
                    // plain play_music text.
                    if (LocaleUtils.isJapanese)
                        playStr = LocalizedStrings.getString("play_music", R.string.play_music);

                    playText.setText(playStr);

                    TextView downloadMusicText = (TextView) setupInstructions.findViewById(R.id.download);
                    downloadMusicText.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            launchPlayer(getActivity(), player.getPackageName());
                        }
                    });

                    String downloadStr = LocalizedStrings.getString("download_supported_player",
                            R.string.download_supported_player);

                    // The button reads launch_app when the player is installed and
                    // download_supported_player otherwise, and either way it calls launchPlayer,
                    // which makes the same installed check.
                    if (NetworkUtils.isPackageInstalled(LyricApp.instance, player.getPackageName()))
                        downloadStr = LocalizedStrings.getString("launch_app", R.string.launch_app);

                    downloadMusicText.setText(downloadStr);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated root is kept in rootView because setTextById and later lookups search
        // within it.
        rootView = inflater.inflate(R.layout.activity_search, container, false);

        listContainer = rootView.findViewById(R.id.list);
        setupInstructions = rootView.findViewById(R.id.setup_instructions);

        // The panel starts visible here, but onResume calls showList and hides it again, so the
        // user first sees the list.
        if (setupInstructions != null)
        {
            setupInstructions.setVisibility(View.VISIBLE);
        }

        final Activity activity = getActivity();

        View button = rootView.findViewById(R.id.request_support);

        // The request support button is shown and wired only in portrait; in landscape it keeps
        // whatever visibility the layout gives it.
        if (ScreenUtils.isPortrait(getActivity()))
        {
            button.setVisibility(View.VISIBLE);

            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Builds a send intent addressed to support, with the app version in the
                    // subject, device info in the body and, if there is one, a copy of the log.
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/html");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                            new String[] { "help@support.example" });

                    // Put the app version into the subject
                    String subject = "Lyrics On Android Ver. ";
                    // If the package lookup throws, the subject stays as the bare prefix without a
                    // version, and the email is still sent.
                    try
                    {
                        subject = "Lyrics On Android Ver.  "
                                + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                    }
                    catch (Exception e)
                    {
                        Logger.logException(e);
                    }

                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

                    // add in message
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            "What can we help with? Which music player are you trying to use? " + ActivitySettings.getDeviceInfo());
                    try
                    {
                        // Attach a copy of the log if there is one
                        File log = Logger.getLogFile(activity);
                        // The log is copied into the share directory as log.txt and exposed
                        // through FileProvider under the authority packageName + ".provider", so
                        // the receiving app can read it without access to the private log path.
                        if (log.exists())
                        {
                            File logdir = FileUtils.getShareDirectory(activity);
                            if (logdir != null)
                            {
                                // The copy's name is fixed, so each request overwrites the
                                // previous copy.
                                File logCopy = new File(logdir.getAbsolutePath() + File.separator + "log.txt");

                                StorageSettings.Settings storageSettings = StorageSettings.load(activity);
                                FileUtils.copyFile(activity, storageSettings, log.getAbsolutePath(), logCopy.getAbsolutePath());

                                // The stream extra is added only after the copy succeeds; an
                                // IOException from the copy skips the attachment, and the email
                                // goes out without it.
                                emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                                        activity.getApplicationContext().getPackageName() + ".provider", logCopy));
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        Logger.logException(e);
                    }

                    // This is not guarded by a catch, so the device must have an app that handles
                    // ACTION_SEND.
                    activity.startActivity(emailIntent);
                }
            });
        }

        // The listener and adapter are set on this view each time the view is created, and
        // onDestroyView removes them again.
        listView = (ListView) rootView.findViewById(android.R.id.list);

        // Long presses return true, so they are consumed and never turn into a click on the row.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
            {
                // do nothing, but consume the event
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Activity activity = getActivity();

                if (activity != null && !activity.isFinishing())
                {
                    // The row position indexes players directly, because the adapter was built on
                    // this same list.
                    final MusicApp player = players.get(position);

                    // Players without support are simply launched or downloaded
                    if (player.getKind() != MusicAppKind.BASIC)
                    {
                        // The current track is compared by package name, so the now playing
                        // shortcut applies only when the tapped advanced player is the one that
                        // produced the current track.
                        final TrackInfo track = LyricsManager.getCurrent();

                        // The selected player is already playing: go to the now playing screen
                        if (player.getKind() == MusicAppKind.ADVANCED && track != null && track.packageName.equals(player.getPackageName()))
                        {
                            if (activity instanceof ActivityMain)
                            {
                                ((ActivityMain) activity).showNowPlaying();
                                return;
                            }
                            activity.finish();
                            ActivityNowPlaying.start(activity);
                            return;
                        }

                        // Show instructions on setting up where needed
                        if (player.isRestricted() || player.getKind() == MusicAppKind.ADVANCED)
                        {
                            String packageName = player.getPackageName();
                            final MusicApp registryPlayer = PlayerRegistry.findPlayer(packageName);
                            // Restriction is read from the registry's copy of the player, not from
                            // the list entry. Restricted players get their instructions fetched on
                            // the loader, which shows them in a dialog from onResult.
                            if (registryPlayer.isRestricted())
                            {
                                // Load the instructions in the background and show them in a dialog
                                final InstructionsLoader.PlayerTarget target = loader.new PlayerTarget();
                                target.packageName = packageName;
                                loader.post(target);
                                return;
                            }

                            // Players that are advanced but not restricted get the inline panel at
                            // once, with no background work.
                            showSetupInstructions(registryPlayer);
                            return;
                        }
                    }

                    // Try to launch the music player the user selected
                    launchPlayer(activity, player.getPackageName());
                }
            }
        });

        // If we have no adapter yet, build one
        if (adapter == null)
        {
            // The adapter survives view recreation because it lives as long as the fragment; only
            // the ListView is new, so it is attached again below.
            adapter = new PlayerListAdapter(this, players);
        }

        // Send the adapter to the list, a new one too when the view is made again
        listView.setAdapter(adapter);

        // Load labels and icons in the background
        // Labels and icons are built on the loader's thread. The RefreshSignal result then
        // refreshes the adapter.
        loader.post(loader.new RefreshSignal());

        // The ad view is looked up again for each new view; onResume, onPause and onDestroy act on
        // it only when it is not null.
        adView = (AdView) rootView.findViewById(R.id.adView);
        UiHelper.updateAdVisibility(getActivity(), adView);

        // Each text is fetched through LocalizedStrings by key, with the resource id as its
        // fallback, and set only where the id exists in the layout.
        setTextById(R.id.request_support, LocalizedStrings.getString("request_player_support", R.string.request_player_support));
        setTextById(R.id.step_one_text, LocalizedStrings.getString("step_one", R.string.step_one));
        setTextById(R.id.step_two_text, LocalizedStrings.getString("step_two", R.string.step_two));
        setTextById(R.id.go_play_in_format, LocalizedStrings.getString("play_music_in_player", R.string.play_music_in_player));
        setTextById(R.id.view_lyrics_in_now_playing_text,
                LocalizedStrings.getString("view_lyrics_in_now_playing", R.string.view_lyrics_in_now_playing));
        setTextById(R.id.download, LocalizedStrings.getString("download_supported_player", R.string.download_supported_player));

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The loader must exist before onCreateView, which posts a RefreshSignal to it and uses it
        // in the item click handler.
        loader = new InstructionsLoader();

        // The order of PlayerRegistry.players becomes the row order and the order of playerLabels
        // and playerIcons. For example, a player that supports track info but is not installed is
        // still listed, while an unsupported one appears only if its package is installed.
        for (MusicApp player : PlayerRegistry.players)
        {
            // Always show supported players, then add anything that looks installed
            if (!LyricPrefs.isAmazonStore)
            {
                if (player.supportsTrackInfo())
                {
                    players.add(player);
                    continue;
                }
            }
            else
            {
                if (player.supportsNowPlaying())
                {
                    players.add(player);
                    continue;
                }
            }
            // Reached only by players the store check above did not accept; they are listed only
            // when their package is installed.
            if (NetworkUtils.isPackageInstalled(getActivity(), player.getPackageName()))
            {
                players.add(player);
            }
        }

        defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.generic_app_icon);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, so returning from a launched player or the store shows the list,
        // not the setup panel.
        showList();

        if (adView != null)
        {
            adView.resume();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (adView != null)
        {
            adView.pause();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // The adapter and listeners are detached so the old ListView drops its references before
        // the view tree is discarded; the adapter itself is kept for the next view.
        if (listView != null)
        {
            listView.setAdapter(null);
            listView.setOnItemClickListener(null);
            listView.setOnLongClickListener(null);
            listView.setOnItemLongClickListener(null);
            listView = null;
        }

        // Only the icons are cleared here. playerLabels and players remain, and the next
        // RefreshSignal appends to the lists again.
        if (playerIcons != null)
        {
            playerIcons.clear();
        }

        rootView = null;
        defaultIcon = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Shut down loader if necessary
        if (loader != null)
        {
            // The loader is stopped only when the fragment itself is destroyed, so views created
            // again reuse it.
            loader.quit();
            loader = null;
        }

        // The players list is shared with the adapter, so clearing it also empties the adapter's
        // data.
        players.clear();

        if (adView != null)
        {
            adView.destroy();
        }
    }

    /**
     * Hides the setup panel and shows the list of players again.
     */
    final void showList()
    {
        // Does nothing when the layout has no setup panel; otherwise it assumes listContainer
        // exists as well.
        if (setupInstructions != null)
        {
            setupInstructions.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Renders a player row from three sources: its name from playerLabels, its icon from
     * playerIcons, both by position, and its support level from the player's kind.
     */
    private static final class PlayerListAdapter extends ArrayAdapter<MusicApp>
    {
        /**
         * Held weakly so the adapter, which outlives each view, does not keep the fragment or
         * activity alive; getView assumes both references are still set.
         */
        WeakReference<SearchFragment> fragmentRef;
        WeakReference<Context> contextRef;

        PlayerListAdapter(SearchFragment fragment, List<MusicApp> data)
        {
            // R.id.art is passed as the text view id, but getView is overridden and builds every
            // row itself, so the base class never binds text to it.
            super(fragment.getActivity(), R.layout.list_item_supported_player, R.id.art, data);

            contextRef = new WeakReference<Context>(fragment.getActivity());

            // Weak reference to control the lifespan of the fragment
            fragmentRef = new WeakReference<SearchFragment>(fragment);
        }

        /**
         * A single view type lets any recycled row be reused for any position.
         */
        @Override
        public int getViewTypeCount()
        {
            // We always show the same type of list item
            return 1;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public View getView(int aPosition, View aView, ViewGroup aParent)
        {
            // The item comes from the same players list the click handler indexes, so what a row
            // shows and what a tap acts on agree by position.
            final MusicApp player = getItem(aPosition);
            PlayerRowHolder holder = null;

            // If the view is available, try to pull the holder from the view
            if (aView != null)
            {
                // A recycled view whose tag is a PlayerRowHolder is reused; when it has none, a
                // fresh row is inflated below.
                holder = (PlayerRowHolder) aView.getTag();
            }

            // If all else fails, build a new holder
            if (holder == null)
            {
                holder = new PlayerRowHolder();
                // Text colours are set only when the row is built, so rows keep the theme that was
                // in effect when they were created.
                aView = LayoutInflater.from(contextRef.get()).inflate(R.layout.list_item_supported_player, aParent, false);
                holder.nameView = (TextView) aView.findViewById(R.id.player_name);
                holder.supportView = (TextView) aView.findViewById(R.id.level_of_support);
                // The light theme gets the light text colours, the dark theme the dark ones.
                if (LyricPrefs.isLightTheme())
                {
                    holder.nameView.setTextColor(contextRef.get().getResources().getColor(R.color.search_main_item_light));
                    holder.supportView.setTextColor(contextRef.get().getResources().getColor(R.color.search_secondary_item_light));
                }
                else
                {
                    holder.nameView.setTextColor(contextRef.get().getResources().getColor(R.color.search_main_item_dark));
                    holder.supportView.setTextColor(contextRef.get().getResources().getColor(R.color.search_secondary_item_dark));
                }
                holder.iconView = (ImageView) aView.findViewById(R.id.art);
            }

            // A size check stands in for a bounds check while the loader is still filling the
            // list. For example, with three players and two labels, row 2 shows an empty name
            // until the refresh finishes.
            if (fragmentRef.get().playerLabels.size() > aPosition)
            {
                holder.nameView.setText(fragmentRef.get().playerLabels.get(aPosition));
            }
            else
            {
                holder.nameView.setText("");
            }

            // Until the icon list reaches this position the generic icon is shown, and after
            // onDestroyView clears the list every row falls back to it.
            if (fragmentRef.get().playerIcons.size() > aPosition)
            {
                holder.iconView.setImageDrawable(fragmentRef.get().playerIcons.get(aPosition));
            }
            else
            {
                holder.iconView.setImageResource(R.drawable.generic_app_icon);
            }

            // FULL, THIRD_PARTY, ADVANCED and BASIC map to full, static, partial and no support;
            // any other kind leaves level null, and the text view is cleared.
            String level = null;
            int kind = player.getKind();
            if (kind == MusicAppKind.FULL)
            {
                level = LocalizedStrings.getString("full_support", R.string.full_support);
            }
            else if (kind == MusicAppKind.THIRD_PARTY)
            {
                level = LocalizedStrings.getString("static_support", R.string.static_support);
            }
            else if (kind == MusicAppKind.ADVANCED)
            {
                level = LocalizedStrings.getString("partial_support", R.string.partial_support);
            }
            else if (kind == MusicAppKind.BASIC)
            {
                level = LocalizedStrings.getString("no_support", R.string.no_support);
            }
            holder.supportView.setText(level);

            return aView;
        }

        private PlayerListAdapter()
        {
            super(null, 0);
        }

        /**
         * Caches the three views of a row so they are found once when it is inflated.
         */
        private final class PlayerRowHolder
        {
            TextView nameView;

            TextView supportView;

            ImageView iconView;
        }
    }

    /**
     * Runs two kinds of jobs for the fragment: a RefreshSignal builds the label and icon lists,
     * and a PlayerTarget fetches a player's setup instructions; onResult then refreshes the
     * adapter or shows the instructions dialog.
     */
    final class InstructionsLoader extends ActivityTaskHandler
    {
        public InstructionsLoader()
        {
            // Bound to the activity at construction in onCreate, so the loader belongs to the
            // activity the fragment was first attached to.
            super("snui", SearchFragment.this.getActivity(), 0, Logger.getInstance());
        }

        @Override
        protected void onResult(Object aId, Object aData)
        {
            try
            {
                // A PlayerTarget result is shown only when the data is a String; doInBackground
                // always returns one for targets, while a RefreshSignal result is null and takes
                // the branch below.
                if (aId instanceof PlayerTarget && aData != null && aData instanceof String)
                {
                    LayoutInflater inflater = LayoutInflater.from(LyricApp.instance);
                    View contentView = inflater.inflate(R.layout.dialog_instructions, null);
                    final PlayerTarget target = (PlayerTarget) aId;

                    TextView titleTextView = (TextView) contentView.findViewById(R.id.instructions_title_text);
                    titleTextView.setText(LocalizedStrings.getString("instructions_title", R.string.instructions_title));

                    TextView textView = (TextView) contentView.findViewById(R.id.instructions);
                    textView.setText((String) aData);

                    // The dialog builder is created from the fragment's current activity; the
                    // content view is set on it, and is also put directly into the window's
                    // content area when a holder already exists.
                    final MaterialDialogBuilder adb = new MaterialDialogBuilder(getActivity()).setTitle(LocalizedStrings.getString(
                            "instructions_title", R.string.instructions_title));

                    // Put the instructions into the dialog's content area
                    adb.customView = contentView;
                    // Replaces any existing content with the instructions view at full width and
                    // wrapping height, and hands focus changes to DialogFocusListener.
                    if (adb.holder != null)
                    {
                        MaterialDialogBuilder.DialogHolder dHolder = adb.holder;
                        LinearLayout layout = (LinearLayout) dHolder.window.findViewById(R.id.contentView);
                        layout.removeAllViews();
                        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        contentView.setOnFocusChangeListener(new DialogFocusListener(adb, dHolder));
                        layout.addView(contentView);
                        if (contentView instanceof ViewGroup)
                        {
                            ViewGroup group = (ViewGroup) contentView;
                            // Only direct children are checked; each EditText found is made
                            // focusable and requests focus.
                            for (int i = 0; i < group.getChildCount(); i++)
                            {
                                if (group.getChildAt(i) instanceof EditText)
                                {
                                    EditText child = (EditText) group.getChildAt(i);
                                    child.setFocusable(true);
                                    child.requestFocus();
                                    child.setFocusableInTouchMode(true);
                                }
                            }
                            // This second pass runs after the first, so when both kinds are
                            // present an AutoCompleteTextView ends up with the focus.
                            for (int i = 0; i < group.getChildCount(); i++)
                            {
                                if (group.getChildAt(i) instanceof AutoCompleteTextView)
                                {
                                    AutoCompleteTextView child = (AutoCompleteTextView) group.getChildAt(i);
                                    child.setFocusable(true);
                                    child.requestFocus();
                                    child.setFocusableInTouchMode(true);
                                }
                            }
                        }
                    }

                    // The same installed check as the inline panel chooses launch_app or download
                    // for the single dialog button.
                    String buttonTitle = LocalizedStrings.getString("download_supported_player", R.string.download_supported_player);
                    if (NetworkUtils.isPackageInstalled(LyricApp.instance, target.packageName))
                    {
                        buttonTitle = LocalizedStrings.getString("launch_app", R.string.launch_app);
                    }
                    adb.addButton(buttonTitle, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            final Activity activity = getActivity();
                            if (activity != null && !activity.isFinishing())
                            {
                                launchPlayer(getActivity(), target.packageName);
                            }
                            // The dialog is dismissed whether or not the launch ran, and any error
                            // from dismissing is ignored.
                            try
                            {
                                adb.dialog.dismiss();
                            }
                            catch (Exception e)
                            {
                                // don't care
                            }
                        }
                    });

                    adb.show();
                }
                else if (aId instanceof RefreshSignal)
                {
                    // notify the adapter that the data has changed
                    SearchFragment.this.adapter.notifyDataSetChanged();
                }
            }
            catch (Exception ex)
            {
                Logger.logException(ex);
            }
        }

        @Override
        protected Object doInBackground(Object aData)
        {
            String result = null;

            // The activity is read once per job and used only for the labels; icons and resources
            // come from LyricApp.instance.
            final Context context = getActivity();

            // For a target the player is looked up again by package name. Restricted players fetch
            // text from their instructions URL, and the others use the local np_instructions
            // string.
            if (aData instanceof PlayerTarget)
            {
                final PlayerTarget target = (PlayerTarget) aData;

                final MusicApp player = PlayerRegistry.findPlayer(target.packageName);

                if (player.isRestricted())
                {
                    final String url = player.getInstructionsUrl();
                    result = UiHelper.fetchUrlText(url);
                }
                else
                {
                    result = LocalizedStrings.getString("np_instructions", R.string.np_instructions);
                }

                // A failed or empty fetch falls back to instructions_missing, so onResult always
                // receives a non-empty String for a PlayerTarget.
                if (result == null || result.length() == 0)
                {
                    result = LocalizedStrings.getString("instructions_missing", R.string.instructions_missing);
                }
            }
            else if (aData instanceof RefreshSignal)
            {
                // Reads players while adding to the two synchronized lists, one label and one icon
                // per player, in the same order, keeping index i aligned with row i.
                for (MusicApp player : SearchFragment.this.players)
                {
                    SearchFragment.this.playerLabels.add(player.getLabel(context));
                    Drawable icon = null;
                    // The icon is chosen once per player when the lists are built; installing or
                    // removing a player later does not change it until the next refresh.
                    boolean packageExists = NetworkUtils.isPackageInstalled(LyricApp.instance, player.getPackageName());

                    if (packageExists)
                    {
                        icon = player.getIcon(LyricApp.instance);
                        icon.clearColorFilter();
                    }
                    else
                    {
                        Resources res = LyricApp.instance.getResources();
                        icon = res.getDrawable(R.drawable.generic_app_icon);

                        // With the light theme the generic icon for a missing player is tinted by
                        // multiplying with the light colour.
                        if (LyricPrefs.isLightTheme())
                        {
                            // MULTIPLY scales each colour channel of the icon by the tint's
                            // channel, so white areas take the tint colour and black areas stay
                            // black.
                            int color = LyricApp.instance.getResources().getColor(R.color.generic_app_icon_light_color);
                            icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                        }
                        else
                        {
                            icon.clearColorFilter();
                        }
                    }

                    // Appended, not set by index. A second refresh without clearing adds another
                    // entry per player, and rows read only the first players.size() entries.
                    SearchFragment.this.playerIcons.add(icon);
                }
            }

            // A RefreshSignal returns null here; its onResult branch depends only on the id, not
            // on this data.
            return result;
        }

        /**
         * Names the player whose instructions to load; it is both the posted data and the id
         * passed back to onResult.
         */
        private final class PlayerTarget
        {
            String packageName;
        }

        /**
         * Carries no data; its type alone marks a job as the label and icon rebuild.
         */
        private final class RefreshSignal
        {
            RefreshSignal()
            {
            }
        }
    }
}

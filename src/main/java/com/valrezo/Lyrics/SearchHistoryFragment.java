/*
 * Shows the user's lyric search history as a list and opens the lyrics for a tapped entry.
 * onCreate posts a LoadRequest to HistoryLoader. Its doInBackground fetches JSON through
 * SubscriptionHelper.fetchHistory and parses "tracks" into HistoryItems, and onResult copies them
 * into the static historyItems list and notifies the adapter. The list is static, so every
 * instance of this fragment shares it, and HistoryAdapter reads that same list object, so list
 * positions and click positions match. refreshHistory and onResume switch between the
 * empty-history and no-internet views according to network state and the Fh preference.
 */
package com.valrezo.Lyrics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.valrezo.tools.ActivityTaskHandler;
import com.valrezo.tools.LocalizedStrings;
import com.valrezo.tools.Logger;
import com.valrezo.tools.NetworkUtils;
import com.valrezo.tools.ScreenUtils;
import com.lyrics.on.android.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * History fragment
 */
public final class SearchHistoryFragment extends Fragment
{
    /**
     * Name passed to ActivityTaskHandler for the loader.
     */
    private static final String TAG = "snui";

    /**
     * History loader
     */
    private HistoryLoader loader;

    /**
     * List items
     */
    private static final ArrayList<HistoryItem> historyItems = new ArrayList<HistoryItem>();

    /**
     * Root fragment view
     */
    private View rootView = null;

    /**
     * Is activity paused?
     */
    private boolean paused = false;

    /*
     * Set once a history item has been clicked
     */
    private boolean itemClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The load is posted in onCreate, before any view exists; onResult later relies on the
        // adapter that onCreateView creates.
        this.loader = new HistoryLoader();
        this.loader.post(this.loader.new LoadRequest());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with the container for layout parameters but not attached, since the fragment
        // framework adds the returned view itself.
        rootView = inflater.inflate(R.layout.activity_search, container, false);

        noInternetsView = rootView.findViewById(R.id.no_internets);
        emptyHistoryView = rootView.findViewById(R.id.empty_history);

        listView = (ListView) rootView.findViewById(android.R.id.list);
        // Without a divider, rows are told apart only by the alternating backgrounds set in
        // HistoryAdapter.getView.
        listView.setDivider(null);

        // A long press is consumed with no action; returning true also stops the normal click from
        // firing afterwards.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                return true;
            } // return true to consume the call
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Activity activity = getActivity();
                // Clicks are ignored while the fragment is detached or its activity is finishing.
                if (activity != null && activity.isFinishing() == false)
                {
                    itemClicked = true;
                    // position indexes historyItems directly, which works because the adapter was
                    // built on this same list object.
                    HistoryItem item = historyItems.get(position);

                    final String trackName = item.title;
                    final String artistName = item.artist;

                    // Same formula as the row badge in HistoryAdapter.getView, so the opened view
                    // matches the badge colour. Example: row 3 with title "Abc" gives 3 * 65 =
                    // 195. Row 0 always gives 0, whatever the title. An empty title counts as the
                    // badge's "unknown title".
                    String badgeName = trackName.length() > 0 ? trackName : LocalizedStrings.getString("unknown_title", R.string.unknown_title);
                    ViewStyles.ViewStyle style = ViewStyles.styleFor(position * badgeName.charAt(0));
                    ActivityHistoryLyricsView.openLyricsView(getActivity(), trackName, artistName, "", style);
                }
            }

        });

		// When the Fh preference is off, the empty or no-internet state is set up straight away
		// instead of waiting for the loader's answer.
		if (LyricPrefs.isFhEnabled(getActivity()) == false)
		{
			refreshHistory();
		}

		// The adapter survives view re-creation with the fragment instance and is attached to each
		// new ListView.
		if (adapter == null)
		{
	        adapter = new HistoryAdapter(this, historyItems);
		}
		listView.setAdapter(adapter);

        adView = (AdView) rootView.findViewById(R.id.adView);
        UiHelper.updateAdVisibility(getActivity(), adView);

		setViewText(R.id.no_internets_text, LocalizedStrings.getString("no_internets", R.string.no_internets));
		setViewText(R.id.play_music_text, LocalizedStrings.getString("play_music", R.string.play_music));

		return rootView;
    }
    
	/**
	 * Must run after rootView is inflated; ids that are missing or are not TextViews are skipped.
	 */
	private void setViewText(int id, String text)
	{
		View view = rootView.findViewById(id);
		if (view != null && view instanceof TextView)
		{
			((TextView)view).setText(text);
		}
	}

    private HistoryAdapter adapter;
    private ListView listView;
    private View noInternetsView;
    private View emptyHistoryView;
    private AdView adView;

    /**
     * The annotation allows the setElevation call, which only runs when isLollipopOrNewer returns
     * true. When online, it shows the empty-history view, wires the play-music button, clears the
     * shared list and hides the no-internet view. When offline, it only shows the no-internet view
     * and leaves the list untouched.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void refreshHistory()
    {
        if (NetworkUtils.isNetworkConnected(getActivity()))
        {
    		emptyHistoryView.setVisibility(View.VISIBLE);

    		View playMusicText = rootView.findViewById(R.id.play_music_text);
    		if (ScreenUtils.isLollipopOrNewer())
    		{
        		// Converts 2 density-independent units to pixels; for example, a density of 3
        		// gives 6 pixels.
        		playMusicText.setElevation(2f * ScreenUtils.getDensity(LyricApp.instance));
    		}
    		playMusicText.setOnClickListener(new View.OnClickListener()
    		{    					
    			@Override
    			public void onClick(View v)
    			{
    			    Activity activity = getActivity();
                    // ActivityHistory closes itself before starting the supported players screen,
                    // while ActivityMain shows it in place. Under any other activity, the tap does
                    // nothing.
                    if (activity instanceof ActivityHistory)
                    {
                        activity.finish();
    				    ActivitySupportedPlayers.start(activity);
                    }
                    else if (activity instanceof ActivityMain)
                    {
                        ((ActivityMain) activity).showSupportedPlayers();
                    }
    			}
    		});

            // The list is cleared without notifying the adapter here. From onResult,
            // notifyDataSetChanged follows; from onCreateView, the adapter is set afterwards.
            historyItems.clear();
            setNoInternetVisible(false);
        }
        else
        {
            setNoInternetVisible(true);
        }
    }

    private void setNoInternetVisible(boolean value)
    {
    	// With the light theme, the broken-wifi icon is tinted dark grey.
    	if (value == true)
    	{
    		// The tint is applied only when the view is shown and is never removed in this class.
    		noInternetsView.setVisibility(View.VISIBLE);
    		if (LyricPrefs.isLightTheme())
    		{
                ImageView brokenWifi = ((ImageView)rootView.findViewById(R.id.broken_wifi));
                brokenWifi.setColorFilter(Color.DKGRAY);
    		}
    	}
   		else 
   		{
    		noInternetsView.setVisibility(View.GONE);
    	}
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The network is checked again on each resume, but history is not reloaded; only the
        // no-internet view changes.
        if (NetworkUtils.isNetworkConnected(getActivity()))
        {
            setNoInternetVisible(false);
        }
        else
        {
            setNoInternetVisible(true);
        }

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

        paused = true;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (listView != null)
        {
            // The adapter and listeners are removed so the ListView being dropped keeps no link to
            // this fragment's anonymous listeners.
            listView.setAdapter(null);
            listView.setOnItemClickListener(null);
			listView.setOnLongClickListener(null);
			listView.setOnItemLongClickListener(null);

            listView = null;
        }

        rootView = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (loader != null)
        {
            // Stopping the loader here ends history loading for this fragment. Nulling the field
            // prevents a second quit.
            loader.quit();
            loader = null;
        }
        if (adView != null)
        {
            adView.destroy();
        }
    }

    /**
     * Item in the list
     */
    static final class HistoryItem
    {
        /**
         * time is in milliseconds since the epoch, since getView passes it to new Date(long).
         */
        public HistoryItem(String _title, String _artist, long _time)
        {
            title = _title;
            artist = _artist;
            time = _time;
        }

        String title;

        String artist;

        long time;
    }

    /**
     * Load the history into the list
     */
    final class HistoryLoader extends ActivityTaskHandler
    {
        /**
         * Constructor
         */
        public HistoryLoader()
        {
            super(TAG, getActivity(), 0, Logger.getInstance());
        }

        @Override
        protected Object doInBackground(Object _message)
        {
            // Stays null for any other message type, an empty response or a JSON error. onResult
            // handles null the same way as an empty list.
            Object result = null;
            if (_message instanceof LoadRequest)
            {
                String jsonResult = null;
                try
                {
                    LyricFetcher.ApiRequestBuilder builder = new LyricFetcher.ApiRequestBuilder();

                    jsonResult = SubscriptionHelper.fetchHistory(builder);

                    if (jsonResult.length() > 0)
                    {
                        JSONObject searchHistoryResult = new JSONObject(jsonResult);
                        ArrayList<HistoryItem> tempHistoryItems = new ArrayList<HistoryItem>();
                        // A response without "tracks" still yields an empty, non-null list.
                        if (searchHistoryResult.has("tracks"))
                        {
                            JSONArray array = searchHistoryResult.getJSONArray("tracks");
                            for (int i = 0; i < array.length(); i++)
                            {
                                JSONObject trackObject = array.getJSONObject(i);
                                if (trackObject != null)
                                {
                                    // Keys "ti", "t" and "a" are all required: org.json's getLong
                                    // and getString throw JSONException when a key is missing,
                                    // which abandons the whole parse, so no items are returned.
                                    long time = trackObject.getLong("ti");
                                    String songName = trackObject.getString("t");
                                    String artistName = trackObject.getString("a");

                                    HistoryItem item = new HistoryItem(songName, artistName, time);
                                    tempHistoryItems.add(item);
                                }
                            }
                        }
                        result = tempHistoryItems;
                    }
                    else
                    {
                        Logger.logError("No user history found");
                    }
                }
                catch (JSONException exception)
                {
                    if (jsonResult != null)
                    {
                        Logger.logError(jsonResult);
                    }
                    Logger.logException(exception);
                }
            }
            return result;
        }

        @Override
        protected void onResult(Object _message, Object _result)
        {
            try
            {
                if (_message instanceof LoadRequest)
                {
                    // The clear and refill happen under the list's own lock, so another thread
                    // that locks historyItems sees either the old contents or the new ones.
                    synchronized (historyItems)
                    {
                        historyItems.clear();
                        // Items are copied only when a non-empty list came back and the Fh preference
                        // is on. Otherwise (no history, no answer) the empty or no-internet state is shown.
                        if (_result instanceof ArrayList<?> && !((ArrayList<?>) _result).isEmpty() && LyricPrefs.isFhEnabled(getActivity()))
                        {
                            for (HistoryItem lyricItem : (ArrayList<HistoryItem>) _result)
                            {
                                historyItems.add(lyricItem);
                            }
                        }
                        else
                        {
                        	// When online, this clears the list again and shows the empty-history
                        	// view; when offline, it shows the no-internet view.
                        	refreshHistory();
                        }

                        // Needed after every change to the shared list so the ListView redraws
                        // from it.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure here, such as a view not yet being created, is logged and the list
                // stays as it is.
                Logger.logException(e);
            }
        }

        /**
         * Cookie for message
         */
        private final class LoadRequest
        {
        }
    }

    /**
     * Adapter for the list
     */
    private static final class HistoryAdapter extends ArrayAdapter<HistoryItem>
    {
        /**
         * Weak references keep the adapter, which outlives views, from holding the activity or
         * fragment strongly. get() returns null once either is collected.
         */
        WeakReference<Context> contextRef;
        WeakReference<SearchHistoryFragment> historyRef;

        HistoryAdapter(SearchHistoryFragment fragment, List<HistoryItem> items)
        {
            super(fragment.getActivity(), R.layout.list_item_supported_player, R.id.art, items);
            contextRef = new WeakReference<Context>(fragment.getActivity());
            historyRef = new WeakReference<SearchHistoryFragment>(fragment);
        }

        /**
         * Hide constructor
         */
        private HistoryAdapter()
        {
            super(null, 0);
        }

        @Override
        public int getViewTypeCount()
        {
            // There is a single row type, so any recycled row can be reused for any position.
            return 1;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
        	HistoryItem item = getItem(position);
            ViewHolder holder = null;
            // A recycled row brings its ViewHolder in its tag. Without one, a new
            // list_item_history row is inflated, and its text colours are set once here according
            // to the theme.
            if (view != null)
            {
                holder = (ViewHolder) view.getTag();
            }

            if (holder == null)
            {
            	holder = new ViewHolder();
            	LayoutInflater inflater = LayoutInflater.from(contextRef.get());
                view = inflater.inflate(R.layout.list_item_history, parent, false);

                holder.titleView = (TextView)view.findViewById(R.id.line1);
                holder.artistView = (TextView)view.findViewById(R.id.line2);
                if (LyricPrefs.isLightTheme())
                {
                	holder.titleView.setTextColor(contextRef.get().getResources().getColor(R.color.search_main_item_light));
                	holder.artistView.setTextColor(contextRef.get().getResources().getColor(R.color.search_tertiary_item_light));
                }
                else
                {
                	holder.titleView.setTextColor(contextRef.get().getResources().getColor(R.color.search_main_item_dark));
                	holder.artistView.setTextColor(contextRef.get().getResources().getColor(R.color.search_tertiary_item_dark));
                }

                holder.badgeView = (TextView)view.findViewById(R.id.name_art);
            }

            // Backgrounds are set on every call because a recycled row may carry the other
            // parity's background: rows 0 and 2 are plain, and rows 1 and 3 use the alternate
            // theme colour.
            if (position % 2 == 0)
            {
                view.setBackgroundDrawable(null);
            }
            else
            {
                if (LyricPrefs.isLightTheme())
                {
                	view.setBackgroundDrawable(new ColorDrawable(contextRef.get().getResources().getColor(R.color.search_list_background_alt_color_light)));
                }
                else
                {
                    view.setBackgroundDrawable(new ColorDrawable(contextRef.get().getResources().getColor(R.color.search_list_background_alt_color_dark)));
                }
            }

            String songName = item.title;
            String artistName = item.artist;

            // An empty title is replaced before the badge is built, so charAt(0) below always has
            // a character.
            if (songName.length() == 0)
            {
                songName = LocalizedStrings.getString("unknown_title", R.string.unknown_title);
            }

            // The badge shows at most two leading characters, trimmed: "Hey" gives "He", "A song"
            // gives "A", and "X" gives "X".
            String namePrefix = songName.substring(0, Math.min(songName.length(), 2)).trim();

            holder.badgeView.setText(namePrefix);

            // badge colours depend on the first letter of the title and the row position
            ViewStyles.ViewStyle style = ViewStyles.styleFor(position * songName.charAt(0));

            // The style colour is multiplied into the badge's existing background drawable, so the
            // layout must give the badge a background.
            holder.badgeView.getBackground().setColorFilter(style.background, PorterDuff.Mode.MULTIPLY);
			holder.badgeView.setTextColor(style.text);
            holder.titleView.setText(songName);

            // The second line reads as the abbreviated weekday, then the long date, then the time,
            // each in the device locale's format.
            DateFormat longDateFormatter = android.text.format.DateFormat.getLongDateFormat(contextRef.get());
            DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(contextRef.get());

            Date currentDate = new Date(item.time);
            String day = "" + android.text.format.DateFormat.format("EEE", currentDate);

            String dateTime = day + " " + longDateFormatter.format(currentDate) + " " + timeFormatter.format(currentDate);

            // The artist length is taken before the date is appended, so the colour span covers
            // only the artist name. For example, "Abc" spans characters 0 to 3, and an empty
            // artist gives an empty span.
            int artistLen = artistName.length();

            artistName += "\n" + dateTime;

            int artistColor = 0;

            if (LyricPrefs.isLightTheme())
            {
            	artistColor = contextRef.get().getResources().getColor(R.color.search_secondary_item_light);
            }
            else
            {
            	artistColor = contextRef.get().getResources().getColor(R.color.search_secondary_item_dark);
            }

            Spannable spannable = Spannable.Factory.getInstance().newSpannable(artistName);
            spannable.setSpan(new ForegroundColorSpan(artistColor), 0, artistLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.artistView.setText(spannable);

            return view;
        }

        /**
         * List item view holder
         */
        private final class ViewHolder
        {
        	public TextView badgeView;
            TextView titleView;
            TextView artistView;
        }
    }
}

/*
 * Shows the lyrics of one song whose title, artist, lfid and optional colours arrive as fragment
 * arguments. onCreateView binds the views and reads the arguments, and onResume sets the title and
 * calls loadLyrics. loadLyrics starts two background threads: one queries LyricsLookup and posts
 * the text back with runOnUiThread, and the other loads a blurred picture when personal pictures
 * are enabled. onDestroyView nulls the view fields, and every posted runnable checks them for
 * null, so a thread that finishes after the view is gone changes nothing. ForceUpdateTask also
 * calls loadLyrics after trimming the lyric cache.
 */
package com.valrezo.Lyrics;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.valrezo.tools.LocalizedStrings;
import com.lyrics.on.android.R;

/**
 * Show the lyrics for the item that was passed in
 */
public final class LyricsFragment extends Fragment
{
    /**
     * Current title
     */
    private String title;
	
    /**
     * Current artist name
     */
    private String artist;

    /**
     * Current lfid name
     */
    private String lfid;
    
    /**
     * Lyrics view
     */
    private TextView lyricsView;
    
    /**
     * Song title view
     */
    private TextView songTitleView;
    
    private ImageView artImageView;

    private AdView adView;
    
    private int backgroundColor;
    
    private View contentView;
    
    private View artOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	contentView =
        inflater.inflate(R.layout.activity_view_lyrics, null);
        
        artOverlay = contentView.findViewById(R.id.art_overlay);
        
        artImageView = (ImageView) contentView.findViewById(R.id.art);
        
    	lyricsView = (TextView) contentView.findViewById(R.id.lyrics);

		songTitleView = (TextView) contentView.findViewById(R.id.artist_name_song_name);
        // TextView only scrolls a marquee ellipsis while the view is selected, so the selected
        // state is set as soon as the view is found.
        songTitleView.setSelected(true);
        
        View songInfo = contentView.findViewById(R.id.songinfo);

		// With no arguments, both fields become empty strings rather than null, so loadLyrics
		// still runs a lookup, using an empty title.
		if (getArguments() != null)
		{
	        title = getArguments().getString("title");
	        artist = getArguments().getString("artist");
		}
		else
		{
	        title = "";
	        artist = "";
		}

		// artist is null when the bundle has no "artist" key; then only the title is shown, with
		// no " | " separator.
		if (artist != null)
		{
			songTitleView.setText(title + " | " + artist);
			getActivity().setTitle(title + " | " + artist);
		}
		else
		{
			songTitleView.setText(title);
			getActivity().setTitle(title);
		}
		// The title view and the song info bar are filled in but then hidden; loadLyrics still
		// updates their text later.
		songTitleView.setVisibility(View.GONE);

		// Colours are applied only when "sbackground" is present. "stext" is read without a check,
		// and Bundle.getInt gives 0 for a missing key.
		if (getArguments() != null && getArguments().containsKey("sbackground"))
		{
			backgroundColor = getArguments().getInt("sbackground");
			int textColor = getArguments().getInt("stext");

			songTitleView.setTextColor(textColor);
			songInfo.setBackgroundDrawable(new ColorDrawable(backgroundColor));
		}

		songInfo.setVisibility(View.GONE);

		if (getArguments() != null)
		{
	        // lfid stays null when there are no arguments.
	        lfid = getArguments().getString("lfid");
		}

		adView = (AdView) contentView.findViewById(R.id.adView);
        UiHelper.updateAdVisibility(getActivity(), adView);
		
		setViewText(R.id.no_internets_text, LocalizedStrings.getString("no_internets", R.string.no_internets));
		setViewText(R.id.play_music_text, LocalizedStrings.getString("play_music", R.string.play_music));
		setViewText(R.id.go_play_something_text, LocalizedStrings.getString("go_play_something", R.string.go_play_something));
		setViewText(R.id.sneak_peek_ended_text, LocalizedStrings.getString("sneak_peek_ended", R.string.sneak_peek_ended));
		setViewText(R.id.please_subscribe_text, LocalizedStrings.getString("please_subscribe", R.string.please_subscribe));
		setViewText(R.id.start_trial_text, LocalizedStrings.getString("start_trial", R.string.start_trial));

        return contentView;
    }
    
	/**
	 * Looks the id up in contentView, so it may only run after inflation. It silently skips an id
	 * that is missing or is not a TextView.
	 */
	private void setViewText(int id, String text)
	{
		View view = contentView.findViewById(id);
		if (view != null && view instanceof TextView)
		{
			((TextView)view).setText(text);
		}
	}

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so each return to this fragment re-applies the title and starts a
        // fresh lyric lookup.
        if (artist != null)
        {
			songTitleView.setText(title + " | " + artist);
			getActivity().setTitle(title + " | " + artist);
        }
        else
        {
			songTitleView.setText(title);
			getActivity().setTitle(title);
        }
        loadLyrics();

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
        UiHelper.resetTimestamp();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // The drawable is cleared before the reference is dropped. Once these fields are null,
        // posted UI runnables skip the views, and a lookup thread that reads title or artist
        // afterwards sees no song.
        artImageView.setImageDrawable(null);
        artImageView = null;
        
        lyricsView = null;
        contentView = null;
        songTitleView = null;
        title = null;
        artist = null;
        lfid = null;
        
        artOverlay = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // adView is released here and not in onDestroyView, because that method does not null the
        // field.
        if (adView != null)
        {
            adView.destroy();
        }
    }

	/**
	 * Does nothing while the fragment has no activity. It starts two independent threads whose UI
	 * work is posted through the captured activity.
	 */
	final void loadLyrics()
	{
	    final Activity activity = getActivity();
	    if (activity != null)
	    {
    		Thread t = new Thread(new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				try
    				{
    					String lyrics = null;
    					String msg = null;
    					// With a null title, no query is made, so both lyrics and msg stay null
    					// and the lyrics view is set to empty text.
    					if (title != null)
    					{
    						// The number depends only on the hosting activity's type: 0 by
    						// default, 26 or 27 for the two lyric view activities. It is passed to
    						// queryLyrics as a string.
    						int screenIdx = 0;
    						if (activity instanceof ActivityHistoryLyricsView )
    						{
    							screenIdx = 26;
    						}
    						else if (activity instanceof ActivitySearchLyricsView )
    						{
    							screenIdx = 27;
    						}
    						LyricsLookup.LyricsResult result = LyricsLookup.queryLyrics(activity, title, artist, "lfid:"+lfid, "", String.valueOf(screenIdx));
    						// Code 0 means the lookup succeeded. Any other code shows
    						// result.errorMessage instead; no result (no lookup made) shows none.
    						if (result != null && result.code == 0)
    						{
    							lyrics = result.lyrics;
    							// Doubling each line break leaves a blank line between lyric
    							// lines; for example, "a\nb" becomes "a\n\nb".
    							lyrics = lyrics.replace("\n", "\n\n");

    							// Only runs when hasAccess is true. On the UI thread, the
    							// subscription panel is then shown when isPurchaseDone is true and
    							// hidden otherwise.
    							if (PurchaseManager.hasAccess())
    							{
    								if (activity instanceof ActivityMain)
    								{
    									((ActivityMain)activity).refreshPromos();
    								}
    								activity.runOnUiThread(new Runnable()
    								{
    									public void run()
    									{
    										if (PurchaseManager.isPurchaseDone())
    										{
    											if (contentView != null)
    											{
    												String purchaseScreen = "";
    												if (getArguments().containsKey("screen"))
    												{
    													purchaseScreen = getArguments().getString("screen");
    												}
    												contentView.findViewById(R.id.subscription_needed).setVisibility(View.VISIBLE);

    										        TextView freeTrialText = ((TextView) contentView.findViewById(R.id.start_trial_text));
    										        freeTrialText.setOnClickListener(new StartTrialListener(LyricsFragment.this));
    										        // The trial button is tinted to the action bar
    										        // colour of the two lyric view activities. Under any
    										        // other activity, it keeps its untinted background.
    										        Drawable background = freeTrialText.getBackground();
    										        if (background != null)
    										        {
    													Activity activity = getActivity();
    										        	if (activity instanceof ActivityHistoryLyricsView)
    										        	{
    										                background.setColorFilter(getActivity().getResources().getColor(R.color.action_bar_color_history), PorterDuff.Mode.MULTIPLY);
    										        	}
    										        	else if (activity instanceof ActivitySearchLyricsView)
    										        	{
    										                background.setColorFilter(getActivity().getResources().getColor(R.color.action_bar_color_search), PorterDuff.Mode.MULTIPLY);
    										        	}
    										        }
    											}
    										}
    										else
    										{
    											if (contentView != null)
    											{
    												contentView.findViewById(R.id.subscription_needed).setVisibility(View.GONE);
    											}
    										}
    									}
    								});
    							}
    						}
    						else if (result != null)
    						{
    							msg = result.errorMessage;
    						}
    					}
    					
    					// The fields are copied into finals so the UI runnable uses the values
    					// read on this thread, even if onDestroyView nulls the fields before it
    					// runs.
    					final String artistName = artist;
    					final String titleName = title;
    					final String finalLyrics = lyrics;
    					final String finalMsg = msg;

    					activity.runOnUiThread(new Runnable()
    					{
							public void run()
    						{
    							if (lyricsView != null)
    							{
        							// Lyrics take priority over the error message. When both are
        							// null, for example with no title or no result, the view shows
        							// empty text.
        							if (finalLyrics != null)
        							{
        								lyricsView.setText(finalLyrics);
        							}
        							else
        							{
        								lyricsView.setText(finalMsg);
        							}
    							}

    							if (songTitleView != null)
    							{
	    							if (titleName != null && artistName != null)
	    							{
	    								songTitleView.setText(titleName + " | " + artistName);
	    							}
	    							else if (titleName != null)
	    							{
	    								songTitleView.setText(titleName);
	    							}
	    							else
	    							{
	    								songTitleView.setText("");
	    							}
	    							songTitleView.setSelected(true);
    							}
    						}
						});
    				}
    				catch (Exception e)
    				{
    				}
    			}
    		});
    		t.start();

    		// Runs at the same time as the lookup thread and shares no data with it, so the
    		// picture and the lyrics can arrive in either order.
    		t = new Thread(new Runnable()
    		{
    			@Override
    			public void run()
    			{
                    try
                    {
                        // Throwable is caught here, so any failure to load or blur the picture,
                        // including an Error, leaves the art view unchanged.
                        if (LyricPrefs.isPersonalPicturesEnabled())
                        {
                            final Bitmap art = UiHelper.getRandomImageBitmap();
                            final Bitmap blurredBitmap = UiHelper.blurBitmap(LyricApp.instance, art);

                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Null after onDestroyView; the blurred bitmap is then
                                    // dropped.
                                    if (artImageView != null)
                                    {
                                        artImageView.setImageBitmap(blurredBitmap);
                                    }
                                }
                            });
                        }
                    }
                    catch (Throwable ex)
                    {
                    }
    			}
    		});
    		t.start();
	    }
	}
}

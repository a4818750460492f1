/*
 * Shows one tab of lyrics search results. onCreate maps the "type" argument to a SearchType code
 * and reads an optional "firstsearch" query, and onResume queues that query while no search has
 * succeeded yet. Queries go through SearchTask: doInBackground maps the tab type to a service
 * search code, calls SubscriptionHelper.search and parses the "tracks" array, and onResult copies
 * the tracks into the shared results list and switches between the list, the new-search prompt and
 * the no-internet view. ResultsAdapter draws rows from that same list, and tapping a row opens
 * ActivitySearchLyricsView with that row's data. lastQuery records the last query that got a
 * usable reply, and a repeat of it is skipped.
 */
package com.valrezo.Lyrics;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsFragment extends Fragment {
	/**
	 * Created in onCreate and quit and cleared in onDestroy; once it is null, search() drops every
	 * query.
	 */
	private SearchTask searchTask;

	private View rootView = null;
	private ListView resultsList;
	private View noInternetsView;
	private View newSearchView;
	/**
	 * One of the SearchTabsFragment.SearchType codes, set once in onCreate; it is 0 only before
	 * onCreate has run.
	 */
	int searchType = 0;
	/**
	 * The click listener, SearchTask.onResult and ResultsAdapter all use this one list instance,
	 * because the adapter is built over it. It must therefore be changed in place with clear and
	 * addAll, not replaced.
	 */
	private List<JSONObject> results = new ArrayList<JSONObject>();
	private ResultsAdapter resultsAdapter;
	private TextView emptySearchText;
	private AdView adView;
	/**
	 * Query given by the tab host under "firstsearch". onResume runs it while lastQuery is still
	 * empty.
	 */
	private String firstSearch = "";
	/**
	 * Set only after a non-empty reply that is not "Throttled", even one with no tracks. After
	 * that, doInBackground skips the same query. An empty value means no search has succeeded yet.
	 */
	private String lastQuery = "";
	private int selectedPosition = -1;
	/**
	 * Row text colours chosen by theme in onCreateView. ResultsAdapter reads them through its
	 * fragment reference.
	 */
	private int mainItemColor;
	private int secondaryItemColor;
	private int tertiaryItemColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchTask = new SearchTask();
		Bundle args = getArguments();
		// Any other value falls through to LYRICS, so "lyrics", an unknown string and a missing
		// key all give SearchType.LYRICS.
		String type = args.getString("type");
		if ("track".equals(type)) {
			searchType = SearchTabsFragment.SearchType.TRACK;
		} else if ("all".equals(type)) {
			searchType = SearchTabsFragment.SearchType.ALL;
		} else if ("artist".equals(type)) {
			searchType = SearchTabsFragment.SearchType.ARTIST;
		} else if ("album".equals(type)) {
			searchType = SearchTabsFragment.SearchType.ALBUM;
		} else {
			searchType = SearchTabsFragment.SearchType.LYRICS;
		}
		if (args.containsKey("firstsearch")) {
			firstSearch = args.getString("firstsearch");
		}

		Logger.logError("first search " + firstSearch);

		// The page is retained only below API 17. On those versions SearchTabsFragment adds pages
		// to its own fragment manager rather than a child one. Retaining keeps searchTask, results
		// and the adapter across recreation.
		if (!ScreenUtils.isJellyBeanMr1OrNewer()) {
			setRetainInstance(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_search, container, false);
		this.noInternetsView = rootView.findViewById(R.id.no_internets);
		emptySearchText = (TextView) rootView
				.findViewById(R.id.empty_search_text);

		ImageView searchIcon = (ImageView) rootView
				.findViewById(R.id.search_icon);
		if (LyricPrefs.isLightTheme()) {
			searchIcon.setColorFilter(
					getResources().getColor(R.color.search_icon_light),
					PorterDuff.Mode.MULTIPLY);
		}
		newSearchView = rootView.findViewById(R.id.new_search);

		// A retained instance may already hold results, so the prompt is hidden. With no results,
		// the prompt is shown only while no query has succeeded. Otherwise it keeps its layout
		// visibility until onResult decides.
		if (results.size() > 0) {
			newSearchView.setVisibility(View.GONE);
		} else {
			if (lastQuery != null && lastQuery.length() == 0) {
				newSearchView.setVisibility(View.VISIBLE);
			}
		}

		resultsList = (ListView) rootView.findViewById(android.R.id.list);
		resultsList.setDivider(null);

		resultsList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public final void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						// The tapped index is used directly into results, so results must match
						// what the adapter currently shows.
						selectedPosition = position;
						JSONObject json = results.get(selectedPosition);

						try {
							String title = json.getString("title");
							String artist = null;
							// A row that lacks "title", "artist" or "lfid" makes a get call throw
							// JSONException. The error is logged and nothing is opened.
							JSONObject jsonArtist = json.getJSONObject("artist");
							if (jsonArtist != null) {
								artist = jsonArtist.getString("name");
							}

							String lfid = json.getString("lfid");

							// The style seed is the same one ResultsAdapter.getView uses for the
							// badge, so the lyrics screen matches the row's badge colours. For
							// example, position 2 with title "Abc" gives 2 * 65 = 130.
							ViewStyles.ViewStyle style = ViewStyles
									.styleFor((selectedPosition * title
											.charAt(0)));

							ActivitySearchLyricsView.start(getActivity(),
									title, artist, lfid, style);
						} catch (JSONException e) {
							Logger.logException(e);
						}
					}
				});

		// The adapter is built over results only once. A retained adapter is reused, with its weak
		// references pointed at the new activity and this fragment.
		if (resultsAdapter == null) {
			resultsAdapter = new ResultsAdapter(this, results);
			resultsList.setAdapter(resultsAdapter);
		} else {
			resultsAdapter.contextReference = new WeakReference<Context>(
					getActivity());
			resultsAdapter.fragmentReference = new WeakReference<SearchResultsFragment>(
					this);
			resultsList.setAdapter(resultsAdapter);
		}

		// The row colours are read through fragmentReference when rows are created, so they must be
		// set before the list draws.
		if (LyricPrefs.isLightTheme()) {
			mainItemColor = getResources().getColor(
					R.color.search_main_item_light);
			secondaryItemColor = getResources().getColor(
					R.color.search_secondary_item_light);
			tertiaryItemColor = getResources().getColor(
					R.color.search_tertiary_item_light);
		} else {
			mainItemColor = getResources().getColor(
					R.color.search_main_item_dark);
			secondaryItemColor = getResources().getColor(
					R.color.search_secondary_item_dark);
			tertiaryItemColor = getResources().getColor(
					R.color.search_tertiary_item_dark);
		}

		adView = (AdView) rootView.findViewById(R.id.adView);
		UiHelper.updateAdVisibility(getActivity(), adView);

		// Each text is looked up in LocalizedStrings by key, with the bundled string resource
		// passed as the second argument.
		setTextForView(R.id.empty_search_text,
				LocalizedStrings.getString("empty_search", R.string.empty_search));
		setTextForView(R.id.no_internets_text,
				LocalizedStrings.getString("no_internets", R.string.no_internets));
		setTextForView(R.id.play_music_text,
				LocalizedStrings.getString("play_music", R.string.play_music));
		setTextForView(
				R.id.go_play_something_text,
				LocalizedStrings.getString("go_play_something",
						R.string.go_play_something));
		setTextForView(
				R.id.sneak_peek_ended_text,
				LocalizedStrings.getString("sneak_peek_ended",
						R.string.sneak_peek_ended));
		setTextForView(
				R.id.please_subscribe_text,
				LocalizedStrings.getString("please_subscribe",
						R.string.please_subscribe));
		setTextForView(R.id.start_trial_text,
				LocalizedStrings.getString("start_trial", R.string.start_trial));

		return rootView;
	}

	/**
	 * Ids that are missing from rootView, or that are not TextViews, are ignored, so the calls in
	 * onCreateView may name ids the inflated layout lacks.
	 */
	private void setTextForView(int viewId, String text) {
		View v = rootView.findViewById(viewId);
		if (v != null) {
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				tv.setText(text);
			}
		}
	}

	/**
	 * Showing the no-internet view also hides the prompt and the list. Hiding it leaves those two
	 * as they are, so callers set them themselves.
	 */
	private void setNoInternetVisible(boolean isVisible) {
		if (isVisible) {
			noInternetsView.setVisibility(View.VISIBLE);
			newSearchView.setVisibility(View.GONE);
			resultsList.setVisibility(View.GONE);
			if (LyricPrefs.isLightTheme()) {
				ImageView brokenWifi = (ImageView) rootView
						.findViewById(R.id.broken_wifi);
				brokenWifi.setColorFilter(Color.DKGRAY);
			}
		} else {
			noInternetsView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Connectivity is checked again on every resume. The first search runs only while
		// lastQuery is empty, so a query that got no usable reply is retried on the next resume,
		// but a successful one is not repeated.
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			setNoInternetVisible(false);
		} else {
			setNoInternetVisible(true);
		}

		if ((lastQuery == null) || (lastQuery.length() == 0)) {
			search(firstSearch);
		}
	}

	private boolean paused = false;

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the adapter and the listeners from the list being destroyed. The adapter itself
		// stays in the field so onCreateView can reuse it.
		if (resultsList != null) {
			resultsList.setAdapter(null);
			resultsList.setOnItemClickListener(null);
			resultsList.setOnLongClickListener(null);
			resultsList.setOnItemLongClickListener(null);
			resultsList = null;
		}
		rootView = null;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After this, search() does nothing, so no query can be posted to a handler that has quit.
		if (searchTask != null) {
			searchTask.quit();
			searchTask = null;
		}
	}

	/**
	 * Only queues the query. The check against lastQuery for a duplicate happens later, in
	 * doInBackground.
	 */
	public final void search(String query) {
		if (searchTask != null) {
			searchTask.queueSearch(query);
		}
	}

	final class SearchTask extends ActivityTaskHandler {
		public SearchTask() {
			super("snui", SearchResultsFragment.this.getActivity(), 2, Logger.getInstance());
		}

		/**
		 * Wraps the query in SearchQuery so doInBackground can pick out search requests by type. A
		 * throttled reply posts the query again through here.
		 */
		public final void queueSearch(String query) {
			SearchQuery q = new SearchQuery();
			q.query = query;
			post(q);
		}

		@Override
		protected final Object doInBackground(Object request) {
			try {
				if (request instanceof SearchQuery) {
					SearchQuery sQuery = (SearchQuery) request;
					// A query equal to lastQuery runs nothing and returns null, so onResult only
					// reapplies visibility to the results already shown.
					if (!sQuery.query.equals(lastQuery)) {
						// search mode code understood by the lyrics service
						int serviceSearchType = 2;
						// For example, an ARTIST tab sends 0 and ALL sends 5. A type not listed
						// keeps the default 2, the same code as TRACK.
						switch (searchType) {
						case SearchTabsFragment.SearchType.TRACK:
							serviceSearchType = 2;
							break;

						case SearchTabsFragment.SearchType.ARTIST:
							serviceSearchType = 0;
							break;

						case SearchTabsFragment.SearchType.ALBUM:
							serviceSearchType = 1;
							break;

						case SearchTabsFragment.SearchType.LYRICS:
							serviceSearchType = 3;
							break;

						case SearchTabsFragment.SearchType.ALL:
							serviceSearchType = 5;
							break;

						default:
							break;
						}
						LyricFetcher.ApiRequestBuilder requestBuilder = new LyricFetcher.ApiRequestBuilder();
						String resultStr = SubscriptionHelper.search(
								requestBuilder, sQuery.query, serviceSearchType);
						ArrayList<JSONObject> tracks = new ArrayList<JSONObject>();
						// There are three outcomes. A usable reply is parsed and stored in
						// lastQuery. "Throttled" sleeps 800 ms, posts the same query again and
						// returns null. A null or empty reply returns an empty list and leaves
						// lastQuery unchanged.
						if ((resultStr != null)
								&& (resultStr.length() > 0)
								&& (!"Throttled".equals(resultStr))) {
							JSONObject json = new JSONObject(resultStr);
							// A reply without "tracks" still sets lastQuery and gives an empty
							// list, which onResult shows as a failed search.
							if (json.has("tracks")) {
								JSONArray jsonArray = json.getJSONArray("tracks");
								for (int i = 0; i < jsonArray.length(); i++) {
									tracks.add((JSONObject) jsonArray.get(i));
								}
							}
							lastQuery = sQuery.query;
						} else if ("Throttled".equals(resultStr)) {
							// Returning null leaves the current results in place while the retry
							// waits. The query is posted again each time the service answers
							// "Throttled".
							Thread.sleep(800);
							queueSearch(sQuery.query);
							return null;
						}
						return tracks;
					}
				}
			} catch (UnsupportedEncodingException e) {
				Logger.logException(e);
			} catch (JSONException e) {
				Logger.logException(e);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected final void onResult(Object request, Object result) {
			try {
				if (request instanceof SearchQuery) {
					if (result != null) {
						// doInBackground only ever returns an ArrayList<JSONObject> or null, so
						// this unchecked cast holds.
						ArrayList<JSONObject> newResults = (ArrayList<JSONObject>) result;
						synchronized (results) {
							results.clear();
							results.addAll(newResults);
							// Visibility rules: non-empty results show the list. Empty results
							// after a recorded query show the prompt with "failed_search". Empty
							// results before any recorded query show "empty_search". Either empty
							// case shows the no-internet view instead when there is no network.
							if (results.size() > 0) {
								resultsList.setVisibility(View.VISIBLE);
								newSearchView.setVisibility(View.GONE);
								setNoInternetVisible(false);
							} else {
								if ((lastQuery != null)
										&& (lastQuery.length() > 0)) {
									boolean connected = NetworkUtils
											.isNetworkConnected(SearchResultsFragment.this.getActivity());
									if (connected) {
										setNoInternetVisible(false);
										newSearchView
												.setVisibility(View.VISIBLE);
										emptySearchText
												.setText(LocalizedStrings
														.getString(
																"failed_search",
																R.string.failed_search));
										resultsList.setVisibility(View.GONE);
									} else {
										setNoInternetVisible(true);
									}
								} else {
									boolean connected = NetworkUtils
											.isNetworkConnected(SearchResultsFragment.this.getActivity());
									if (connected) {
										setNoInternetVisible(false);
										newSearchView
												.setVisibility(View.VISIBLE);
										emptySearchText
												.setText(LocalizedStrings
														.getString(
																"empty_search",
																R.string.empty_search));
										resultsList.setVisibility(View.GONE);
									} else {
										setNoInternetVisible(true);
									}
								}
							}
						}
						// Runs after the list contents are swapped, so the rows redraw from the
						// new tracks.
						resultsAdapter.notifyDataSetChanged();
					} else {
						// A null result comes from a duplicate query, a throttle retry or an
						// error. It keeps the existing results and applies the same visibility
						// rules as above.
						synchronized (results) {
							if (results.size() > 0) {
								resultsList.setVisibility(View.VISIBLE);
								newSearchView.setVisibility(View.GONE);
								setNoInternetVisible(false);
							} else {
								if ((lastQuery != null)
										&& (lastQuery.length() > 0)) {
									boolean connected = NetworkUtils
											.isNetworkConnected(SearchResultsFragment.this.getActivity());
									if (connected) {
										setNoInternetVisible(false);
										newSearchView
												.setVisibility(View.VISIBLE);
										emptySearchText
												.setText(LocalizedStrings
														.getString(
																"failed_search",
																R.string.failed_search));
										resultsList.setVisibility(View.GONE);
									} else {
										setNoInternetVisible(true);
									}
								} else {
									boolean connected = NetworkUtils
											.isNetworkConnected(SearchResultsFragment.this.getActivity());
									if (connected) {
										setNoInternetVisible(false);
										newSearchView
												.setVisibility(View.VISIBLE);
										emptySearchText
												.setText(LocalizedStrings
														.getString(
																"empty_search",
																R.string.empty_search));
										resultsList.setVisibility(View.GONE);
									} else {
										setNoInternetVisible(true);
									}
								}
							}
						}
						resultsAdapter.notifyDataSetChanged();
					}
				}
			} catch (Exception ex) {
				Logger.logException(ex);
			}
		}

		private final class SearchQuery {
			String query;
		}
	}

	/**
	 * Static, and holds the activity and fragment only weakly (its base adapter gets the
	 * application context), so a retained adapter does not keep a destroyed activity alive.
	 */
	private static final class ResultsAdapter extends
			ArrayAdapter<JSONObject> {
		/**
		 * Scratch buffer reused for every row's subtitle and reset with setLength(0) at the start
		 * of each build.
		 */
		StringBuilder sb = new StringBuilder();
		WeakReference<Context> contextReference;
		WeakReference<SearchResultsFragment> fragmentReference;

		ResultsAdapter(SearchResultsFragment fragment, List<JSONObject> results) {
			// getView below inflates and binds every row itself and never calls the base
			// implementation, so the base adapter draws no rows with the layout and text id given
			// here.
			super(fragment.getActivity().getApplicationContext(), R.layout.list_item_search, R.id.art, results);
			this.contextReference = new WeakReference<Context>(fragment.getActivity());
			this.fragmentReference = new WeakReference<SearchResultsFragment>(fragment);
		}

		@Override
		public final int getViewTypeCount() {
			// There is one row layout, so any recycled row fits any position.
			return 1;
		}

		@Override
		public final int getItemViewType(int position) {
			return 0;
		}

		private final class ResultViewHolder {
			TextView subtitleView;
			TextView titleView;
			TextView badgeView;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			SearchResultsFragment.ResultsAdapter.ResultViewHolder holder = null;
			JSONObject result = getItem(position);
			if (convertView != null) {
				holder = (SearchResultsFragment.ResultsAdapter.ResultViewHolder) convertView
						.getTag();
			}
			// With no holder, a fresh row is inflated and its title and subtitle colours are taken
			// from the fragment, so fragmentReference must still resolve at this point.
			if (holder == null) {
				holder = new SearchResultsFragment.ResultsAdapter.ResultViewHolder();
				LayoutInflater inflater = LayoutInflater.from(contextReference
						.get());
				convertView = inflater.inflate(R.layout.list_item_search, parent, false);
				holder.subtitleView = (TextView) convertView.findViewById(R.id.line2);
				holder.subtitleView.setTextColor(fragmentReference.get().tertiaryItemColor);
				holder.titleView = (TextView) convertView.findViewById(R.id.line1);
				holder.titleView.setTextColor(fragmentReference.get().mainItemColor);
				holder.badgeView = (TextView) convertView.findViewById(R.id.name_art);
			}
			// Rows alternate: even positions get no background and odd positions get a tint that
			// depends on the theme. For example, position 3 is tinted.
			if (position % 2 == 0) {
				convertView.setBackgroundDrawable(null);
			} else {
				if (LyricPrefs.isLightTheme()) {
					convertView.setBackgroundDrawable(new ColorDrawable(
							contextReference
									.get()
									.getResources()
									.getColor(
											R.color.search_list_background_alt_color_light)));
				} else {
					convertView.setBackgroundDrawable(new ColorDrawable(
							contextReference
									.get()
									.getResources()
									.getColor(
											R.color.search_list_background_alt_color_dark)));
				}
			}

			try {
				String title = result.getString("title");
				holder.titleView.setText(result.getString("title"));

				// The badge is the first one or two title characters, trimmed. For example, "Abc"
				// gives "Ab" and "A b" gives "A".
				int minLen = Math.min(title.length(), 2);
				String badgeText = title.substring(0, minLen).trim();
				holder.badgeView.setText(badgeText);

				// The seed is the position times the first character's code, matching the click
				// listener. Position 0 therefore always gives seed 0, whatever the title.
				int firstChar = title.charAt(0);
				ViewStyles.ViewStyle style = ViewStyles.styleFor((position * firstChar));
				Drawable backgroundDrawable = holder.badgeView.getBackground();
				backgroundDrawable.setColorFilter(style.background,
						PorterDuff.Mode.MULTIPLY);
				holder.badgeView.setTextColor(style.text);

				sb.setLength(0);
				int bound = 0;

				// bound marks the end of the "artist\n" prefix. Only that prefix gets the
				// secondary colour; the rest keeps the tertiary colour set on the view.
				if (result.has("artist")) {
					JSONObject jsonArtist = result.getJSONObject("artist");
					sb.append(jsonArtist.getString("name"));
					sb.append("\n");
					bound = sb.length();
				}
				// When an artist line comes first, the snippet's newlines become " - ". For
				// example, artist "X" and snippet "a\nb" give "X\na - b", with bound 2 colouring
				// "X\n".
				if (result.has("snippet")) {
					title = result.getString("snippet");
					if (sb.length() > 0) {
						title = title.replace("\n", " - ");
					}
					sb.append(title);
				}

				if (bound > 0) {
					Spannable styledSubtitle = Spannable.Factory.getInstance()
							.newSpannable(sb.toString());
					styledSubtitle.setSpan(
							new ForegroundColorSpan(fragmentReference.get().secondaryItemColor), 0,
							bound, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					holder.subtitleView.setText(styledSubtitle);
				} else {
					holder.subtitleView.setText(sb.toString());
				}
			} catch (JSONException e) {
				Logger.logException(e);
			}
			return convertView;
		}
	}
}

/*
 * Hosts the search tabs. onCreateView builds a TabsPagerAdapter with five SearchResultsFragment
 * pages (all, artist, tracks, lyrics, album), each given its "type" argument, attaches it to a
 * ViewPager and tab strip, and opens the tab saved in onPause. Queries from search, refresh and
 * onResume are stored in currentQuery and sent to the page currently shown. Pages created later
 * receive currentQuery as their "firstsearch" argument. The fragment retains itself, so
 * currentQuery and tabSwitchTask survive while the views are rebuilt. SearchType holds the integer
 * codes that SearchResultsFragment also uses.
 */
package com.valrezo.Lyrics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrezo.Lyrics.support.app.SupportFragmentPagerAdapter;
import com.valrezo.Lyrics.support.app.view.ViewPager;
import com.valrezo.tools.ActivityTaskHandler;
import com.valrezo.tools.LocalizedStrings;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ScreenUtils;
import com.lyrics.on.android.R;

import java.util.ArrayList;

public final class SearchTabsFragment extends Fragment {
	private View rootView = null;
	/**
	 * The last query applied. It outlives view rebuilds because the fragment is retained, and
	 * getItem copies it into each new page's arguments.
	 */
	String currentQuery = "";

	private SearchTabHost tabHost;
	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;
	private TabsPagerAdapter pagerAdapter;
	/**
	 * Created in onCreate and quit in onDestroy. search and refresh do nothing once it is null.
	 */
	private TabSwitchTask tabSwitchTask;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabSwitchTask = new TabSwitchTask();
		setRetainInstance(true);
	}

	@TargetApi(17)
	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater
				.inflate(R.layout.activity_search_tabs, container, false);

		this.tabHost = (SearchTabHost) rootView.findViewById(android.R.id.tabhost);
		this.tabStrip = (PagerSlidingTabStrip) rootView
				.findViewById(R.id.tabs);
		this.viewPager = (ViewPager) rootView.findViewById(R.id.pager);

		if (UiHelper.getMemoryClass() >= 96) {
			this.viewPager.setOffscreenPageLimit(2);
		}
		this.pagerAdapter = new TabsPagerAdapter(getFragmentManagerCompat());

		// The last visible tab index is stored through the selected-search-tab preference in
		// onPause and restored here.
		final int selectedPosition = LyricPrefs.getSelectedSearchTab();

		Bundle args;

		// All
		args = new Bundle();
		args.putString("type", "all");
		// Tabs are appended in call order, and that order is the page order; pos only becomes the
		// tab's tag name. addTab drops the tab when the activity is missing or finishing.
		pagerAdapter.addTab(0, SearchResultsFragment.class, args,
				LocalizedStrings.getString("search_all", R.string.search_all),
				SearchType.ALL);

		// Just artist
		args = new Bundle();
		args.putString("type", "artist");
		pagerAdapter.addTab(
				1,
				SearchResultsFragment.class,
				args,
				LocalizedStrings.getString("search_artist",
						R.string.search_artist), SearchType.ARTIST);

		// Just tracks
		args = new Bundle();
		args.putString("type", "track");
		pagerAdapter.addTab(
				2,
				SearchResultsFragment.class,
				args,
				LocalizedStrings.getString("search_tracks",
						R.string.search_tracks), SearchType.TRACK);

		// Lyrics only
		args = new Bundle();
		args.putString("type", "lyrics");
		pagerAdapter.addTab(
				3,
				SearchResultsFragment.class,
				args,
				LocalizedStrings.getString("search_lyrics",
						R.string.search_lyrics), SearchType.LYRICS);

		// Album only
		args = new Bundle();
		args.putString("type", "album");
		pagerAdapter.addTab(4, SearchResultsFragment.class, args,
				LocalizedStrings.getString("search_album", R.string.search_album),
				SearchType.ALBUM);

		pagerAdapter.dataSetObservable.notifyChanged();

		this.viewPager.setAdapter(pagerAdapter);
		this.tabStrip.setOnPageChangeListener(pagerAdapter);
		this.tabStrip.setViewPager(this.viewPager);

		this.viewPager.setCurrentItem(selectedPosition, false);

		return rootView;
	}

	/**
	 * Plain int codes rather than an enum. SearchResultsFragment maps its "type" argument to them
	 * and then maps them to the service's search codes. values() returns a copy, so callers cannot
	 * change VALUES.
	 */
	public static final class SearchType {
		public static final int TRACK = 1;

		public static final int LYRICS = 2;

		public static final int ALL = 3;

		public static final int ARTIST = 4;

		public static final int ALBUM = 5;

		private static final int[] VALUES = new int[] { TRACK, LYRICS, ALL,
				ARTIST, ALBUM };

		public static int[] values() {
			return VALUES.clone();
		}

		protected SearchType() {
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Sends currentQuery to the visible page again on each resume. The page itself skips a
		// query equal to its last successful one.
		applyQuery(currentQuery);
	}

	@Override
	public final void onPause() {
		super.onPause();
		LyricPrefs.setSelectedSearchTab(viewPager.getCurrentItem());
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Drops the view references while the retained fragment lives on. applyQuery reads
		// viewPager, so it must run only while a view exists.
		rootView = null;
		tabHost = null;
		tabStrip = null;
		viewPager = null;
		pagerAdapter = null;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		if (tabSwitchTask != null) {
			tabSwitchTask.quit();
			tabSwitchTask = null;
		}
	}

	/**
	 * search and refresh do the same thing: both apply the query only while tabSwitchTask exists.
	 */
	public final void search(String query) {
		if (tabSwitchTask != null) {
			applyQuery(query);
		}
	}

	public final void refresh(String query) {
		if (tabSwitchTask != null) {
			applyQuery(query);
		}
	}

	/**
	 * Only the page currently shown receives the query. It is found by the tag
	 * "android:switcher:<pager id>:<position>", so pager id 5 and page 2 give
	 * "android:switcher:5:2". If no SearchResultsFragment has that tag, only currentQuery is
	 * updated.
	 */
	private void applyQuery(String query) {
		currentQuery = query;
		int pos = viewPager.getCurrentItem();
		FragmentManager fm = getFragmentManagerCompat();
		String tag = "android:switcher:" + viewPager.getId() + ":" + pos;
		Fragment f = fm.findFragmentByTag(tag);
		if (f instanceof SearchResultsFragment) {
			SearchResultsFragment page = (SearchResultsFragment) f;
			page.search(query);
		}
	}

	@TargetApi(17)
	private FragmentManager getFragmentManagerCompat() {
		return ScreenUtils.isJellyBeanMr1OrNewer() ? getChildFragmentManager()
				: getFragmentManager();
	}

	/**
	 * Serves as the page adapter, the tab icon provider and the page-change listener for the tab
	 * strip.
	 */
	public final class TabsPagerAdapter extends SupportFragmentPagerAdapter
			implements PagerSlidingTabStrip.TabIconProvider,
			ViewPager.OnPageChangeListener {
		final class TabInfo {
			final Class<?> fragmentClass;

			final Bundle arguments;
			final String title;
			final Drawable icon;

			private final int searchType;
			private final String tagName;

			TabInfo(String tag, Class<?> fragmentClass, Bundle args,
					String label, int searchType) {
				tagName = tag;
				this.fragmentClass = fragmentClass;
				arguments = args;
				title = label;
				icon = null;
				this.searchType = searchType;
			}
		}

		private ArrayList<TabInfo> tabs;

		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
			tabs = new ArrayList<TabInfo>();
		}

		public final void addTab(int pos, Class<?> fragmentClass, Bundle args,
				String title, int searchType) {
			Activity activity = SearchTabsFragment.this.getActivity();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			final TabInfo info = new TabInfo(String.valueOf(pos), fragmentClass, args,
					title, searchType);
			tabs.add(info);
		}

		@Override
		public final int getCount() {
			return tabs.size();
		}

		@Override
		public final CharSequence getPageTitle(int pos) {
			// A position out of range gets a fixed placeholder title instead of throwing.
			return tabs.size() > pos ? tabs.get(pos).title : "Joker";
		}

		@Override
		public final synchronized Fragment getItem(int position) {
			if (tabs.size() > position) {
				TabInfo tab = tabs.get(position);
				Fragment frag = Fragment.instantiate(SearchTabsFragment.this.getActivity(),
						tab.fragmentClass.getName(), tab.arguments);
				tab.arguments.putString("firstsearch", currentQuery);
				if (!ScreenUtils.isJellyBeanMr1OrNewer()) {
					frag.setRetainInstance(true);
				}
				return frag;
			}
			return null;
		}

		@Override
		public final Drawable getTabIcon(int position) {
			return tabs.size() > position ? tabs.get(position).icon : null;
		}

		@Override
		public final void onPageSelected(int position) {
			if (tabs.size() > position) {
				TabSwitchTask.TabSwitchRequest request = tabSwitchTask.new TabSwitchRequest();
				request.tabIndex = position;
				tabSwitchTask.post(request);
			}
		}

		@Override
		public final void onPageScrollStateChanged(int state) {
			// Every scroll-state change, including settling on a new page, sends currentQuery
			// again to whichever page is current. This is how a newly selected tab receives the
			// query.
			applyQuery(currentQuery);
		}

		@Override
		public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// nothing
		}
	}

	final class TabSwitchTask extends ActivityTaskHandler {
		public TabSwitchTask() {
			super("snui", SearchTabsFragment.this.getActivity(), 0, Logger.getInstance());
		}

		@Override
		protected final Object doInBackground(Object request) {
			Context context = SearchTabsFragment.this.getActivity();
			if (context == null) {
				return null;
			}
			return null;
		}

		@Override
		protected final void onResult(Object request, Object result) {
		}

		private final class TabSwitchRequest {
			int tabIndex;
		}
	}
}

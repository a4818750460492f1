/*
 * Exercises ActivitySearch end to end. A query set on the options-menu SearchView fills the
 * visible page of the tabbed ViewPager, tabs are switched by a tap or a swipe, and a result opens
 * ActivitySearchLyricsView. Pages are reached through the child-fragment tag built from the
 * pager's id and position, and rows and prompt read what that page currently shows. waitFor paces
 * every check: it alternates real sleeps, which let background work go on, with advancing the main
 * looper.
 */
package com.valrezo.Lyrics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.lyrics.on.android.R;
import com.valrezo.Lyrics.support.app.view.ViewPager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public final LyricsServiceRule service = new LyricsServiceRule();

    @Test
    public void queryFillsTheVisibleTabAndAResultShowsItsLyrics() {
        ActivitySearch activity = Robolectric.buildActivity(ActivitySearch.class).setup().get();
        // Passing true submits the query, so the search runs at once instead of only changing the
        // text.
        query(activity, "harbour", true);

        // All: the artist matches both songs of The Quiet Harbour.
        waitFor(() -> rows(activity).equals("Paper Lanterns|The Quiet Harbour\nAnd let them drift over the harbour wall|"
                + "Salt on the Window|The Quiet Harbour\nThere is salt on the window again|"));
        // A tap on the strip's Lyrics tab: only the song whose lyrics hold the word.
        tab(activity, 3).performClick();
        waitFor(() -> rows(activity).equals("Paper Lanterns|The Quiet Harbour\nAnd let them drift over the harbour wall|"));

        ListView list = visiblePage(activity).findViewById(android.R.id.list);
        // Robolectric does not launch the started activity by itself, so the intent the click
        // started is taken and used to build the lyrics activity.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(getMainLooper()).idle();
        ActivitySearchLyricsView view = Robolectric.buildActivity(ActivitySearchLyricsView.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        TextView lyrics = view.findViewById(R.id.lyrics);
        waitFor(() -> lyrics.getText().toString().startsWith("We folded the evening into paper lanterns\n\nAnd let them drift"));
        assertEquals("Paper Lanterns | The Quiet Harbour", view.getTitle().toString());
    }

    @Test
    public void swipedTabWithoutHitsSaysSoAClearedQueryPromptsAndTheTabIsKept() {
        ActivityController<ActivitySearch> controller = Robolectric.buildActivity(ActivitySearch.class).setup();
        ActivitySearch activity = controller.get();
        query(activity, "copper", true);
        waitFor(() -> rows(activity).equals("Copper Skyline|Mira Vale\nThe skyline turns to copper at six|"));

        // A swipe to the Artist tab: no artist holds the word.
        ViewPager pager = activity.findViewById(R.id.pager);
        // The drag goes leftward from 90% to 10% of the width in eight steps of 10%, 50 ms apart,
        // and the up event comes 450 ms after the down. This moves the pager to the next page,
        // which the assertion expects at position 1.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0.9f * pager.getWidth(), y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, (0.9f - 0.1f * i) * pager.getWidth(), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, 0.1f * pager.getWidth(), y, 0));
        // prompt returns an empty string until new_search is shown, so waitFor keeps waiting until
        // the empty-result panel appears.
        waitFor(() -> prompt(activity).equals("No results found"));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tab(activity, 1).isSelected());

        // An empty query that is not submitted clears the results and brings back the search
        // prompt.
        query(activity, "", false);
        waitFor(() -> prompt(activity).equals("Search for a song, an artist, an album or lyrics"));

        // The activity is torn down and a new one is built to show that the chosen tab survives.
        // Position 1 has to come back without any swipe.
        controller.pause().stop().destroy();
        ActivitySearch again = Robolectric.buildActivity(ActivitySearch.class).setup().get();
        assertEquals(1, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void withoutNetworkTheNoInternetPanelShows() {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network info the search cannot go online, so the page shows its
        // no-internet panel in place of the list.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivitySearch activity = Robolectric.buildActivity(ActivitySearch.class).setup().get();
        query(activity, "harbour", true);
        // A fixed second is used instead of waitFor. The assertions follow it directly.
        idle(1000);

        assertTrue(visiblePage(activity).findViewById(R.id.no_internets).isShown());
        assertEquals(View.GONE, visiblePage(activity).findViewById(android.R.id.list).getVisibility());
    }

    private static void query(ActivitySearch activity, String text, boolean submit) {
        // Idling first lets pending main-looper work finish before the options menu's search item
        // is read.
        shadowOf(getMainLooper()).idle();
        ((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery(text, submit);
    }

    private static View tab(ActivitySearch activity, int position) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(position);
    }

    /** The page of the current tab, found by the tag its adapter gives it. */
    private static View visiblePage(ActivitySearch activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        return activity.getFragmentManager().findFragmentById(android.R.id.content).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem()).getView();
    }

    /** Title and subtitle of each row shown on the visible page. */
    private static String rows(ActivitySearch activity) {
        ListView list = visiblePage(activity).findViewById(android.R.id.list);
        StringBuilder sb = new StringBuilder();
        // A hidden list yields an empty string, so waiting on rows also waits for the list to
        // show. Each row adds line1 and line2 with a '|' after each. For example, one row gives
        // "Copper Skyline|Mira Vale\nThe skyline turns to copper at six|".
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.line1)).getText()).append('|')
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.line2)).getText()).append('|');
        }
        return sb.toString();
    }

    private static String prompt(ActivitySearch activity) {
        View page = visiblePage(activity);
        return page.findViewById(R.id.new_search).isShown() ? ((TextView) page.findViewById(R.id.empty_search_text)).getText().toString() : "";
    }

    private static void idle(long ms) {
        try {
            // The real sleep gives threads outside the looper time to run. idleFor then advances
            // the looper's clock by the same span and runs tasks delayed by up to ms.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the main looper and the background work run until the condition holds, at most 5 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The loop runs up to 50 rounds of 100 ms, about 5 s. The final assert evaluates the
        // condition once more, so a condition met in the last round still passes.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}

/*
 * Records history by opening ActivitySearchLyricsView for songs served by the in-process lyrics
 * service. It then checks ActivityHistory: row order and texts, rows that survive a rebuilt view,
 * a row click that opens ActivityHistoryLyricsView with the same lyrics, and the empty and
 * no-network panels. An account is added before each test because the history is kept per account.
 */
package com.valrezo.Lyrics;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lyrics.on.android.R;

import static android.os.Looper.getMainLooper;
import static com.valrezo.Lyrics.SearchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    @Rule
    public final LyricsServiceRule service = new LyricsServiceRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signedInUser() {
        // The service keeps the history for the hashed name of the device's Google account.
        shadowOf(AccountManager.get(context)).addAccount(new Account("listener@example.com", "com.google"));
    }

    @Test
    public void historyListsLookedUpSongsNewestFirstAndARowShowsItsLyrics() {
        // The provider's lyrics cache outlives a test; a cached song is not asked for again.
        LyricProvider.trimCache(true);
        lookUp("Kettle Song", "Odd Sparrows", "LF1003", "The kettle sings before we do");
        lookUp("Copper Skyline", "Mira Vale", "LF1002", "The skyline turns to copper at six");

        ActivityHistory activity = Robolectric.buildActivity(ActivityHistory.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // The list fills after setup returns, so the rows are polled for.
        waitFor(() -> list.getChildCount() == 2);
        // Row 0 is the later look-up, since the list shows newest first.
        assertEquals("Copper Skyline", line(list, 0, R.id.line1));
        assertEquals("Kettle Song", line(list, 1, R.id.line1));
        // The artist, then the date line: weekday, date and time of the look-up.
        assertTrue(line(list, 1, R.id.line2), line(list, 1, R.id.line2).matches("Odd Sparrows\n\\w+ .+ \\d{1,2}:\\d\\d.*"));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_history).getVisibility());

        // The list's view made anew, as on a return from the back stack, shows the rows still.
        Fragment history = activity.getFragmentManager().findFragmentById(android.R.id.content);
        // Detaching and reattaching with commitNow destroys the fragment's view and builds a new
        // one at once, so the rows must be filled again on the new list.
        activity.getFragmentManager().beginTransaction().detach(history).commitNow();
        activity.getFragmentManager().beginTransaction().attach(history).commitNow();
        // The old ListView is gone, so the new one is looked up again; getCount counts adapter
        // items, not laid-out children.
        ListView again = activity.findViewById(android.R.id.list);
        assertEquals(2, again.getCount());

        // With a null view, position 1 and id 1, the click handler has to work from the position
        // alone; position 1 is the older Kettle Song row.
        again.performItemClick(null, 1, 1);
        // Idling runs whatever the click posted to the main looper before the started intent is
        // read.
        shadowOf(getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityHistoryLyricsView.class.getName(), opened.getComponent().getClassName());
        assertLyrics(Robolectric.buildActivity(ActivityHistoryLyricsView.class, opened).setup().get(), "The kettle sings before we do");
    }

    @Test
    public void untitledSongShowsAsUnknownAndOpensItsLyrics() {
        lookUp("", "Ferro Lane", "LF1005", "We hum a tune that has no name");

        ActivityHistory activity = Robolectric.buildActivity(ActivityHistory.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Unknown title", line(list, 0, R.id.line1));

        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(getMainLooper()).idle();
        assertLyrics(Robolectric.buildActivity(ActivityHistoryLyricsView.class, shadowOf(activity).getNextStartedActivity()).setup().get(),
                "We hum a tune that has no name");
    }

    @Test
    public void withoutHistoryTheEmptyPanelShows() {
        ActivityHistory activity = Robolectric.buildActivity(ActivityHistory.class).setup().get();

        waitFor(() -> activity.findViewById(R.id.empty_history).isShown());
        assertEquals("Play music", ((TextView) activity.findViewById(R.id.play_music_text)).getText().toString());
    }

    @Test
    public void withoutNetworkTheNoInternetPanelShows() {
        // A null active network info means the app sees no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityHistory activity = Robolectric.buildActivity(ActivityHistory.class).setup().get();

        waitFor(() -> activity.findViewById(R.id.no_internets).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_history).getVisibility());
    }

    /** Opens a song's lyrics as a search result row does. */
    private void lookUp(String title, String artist, String lfid, String firstLine) {
        // lookUp passes the title, artist and lfid extras as a search row's intent would.
        Intent intent = new Intent(context, ActivitySearchLyricsView.class).putExtra("title", title).putExtra("artist", artist)
                .putExtra("lfid", lfid);
        assertLyrics(Robolectric.buildActivity(ActivitySearchLyricsView.class, intent).setup().get(), firstLine);
    }

    private static void assertLyrics(Activity view, String firstLine) {
        TextView lyrics = view.findViewById(R.id.lyrics);
        // The first line must be followed by a blank line, so a longer line with the same start
        // does not match.
        waitFor(() -> lyrics.getText().toString().startsWith(firstLine + "\n\n"));
    }

    private static String line(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}

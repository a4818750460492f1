/*
 * Checks where CountryDetector gets its country: the SIM country set through Robolectric's
 * TelephonyManager shadow, the locale country when the SIM has none, and a country that is still
 * known after the in-memory cache is cleared once lyrics were fetched. It also checks that a SIM
 * country of dz leads to no lyrics. Before each test, freshInstall points HTTP at a closed proxy
 * port and clears both the static cachedInfo field and the timed preference "ucc". That way no
 * test sees a country left by a test run before it.
 */
package com.valrezo.tools;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.lyrics.on.android.R;
import com.valrezo.Lyrics.ActivityMain;
import com.valrezo.Lyrics.LyricsManager;
import com.valrezo.Lyrics.LyricsServiceRule;

import static android.os.Looper.getMainLooper;
import static com.valrezo.Lyrics.NowPlayingTest.text;
import static com.valrezo.Lyrics.SearchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CountryDetectorTest {
    /**
     * JUnit applies a rule only from a public, non-static field like this one.
     */
    @Rule
    public final LyricsServiceRule service = new LyricsServiceRule();

    /**
     * Robolectric's application for the current test; the SIM shadow and the preferences are both
     * reached through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshInstall() throws Exception {
        // No internet here: the IP lookup meets a closed local port at once (the lyrics service
        // on 127.0.0.1 is reached directly).
        System.setProperty("http.proxyHost", "127.0.0.1");
        // These are JVM-wide system properties and are never cleared, so they stay set for every
        // later test in the same JVM.
        System.setProperty("http.proxyPort", "9");
        // Like a new install: no country found or stored by an earlier test of this JVM.
        newProcess();
        TimedPrefs.putTimedInt(app, "ucc", 0);
    }

    @Test
    public void simCountryLetsLyricsBeFetchedAndIsKept() throws Exception {
        // The shadow is given lower case, as TelephonyManager reports it, while the detector is
        // expected to answer in upper case, as the FR below shows.
        sim("fr");
        Activity activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        LyricsManager.setNowPlaying("Kettle Song", "Odd Sparrows", "Sunday Crumbs", "com.spotify.music", 1, null, true);
        // Waiting for the song's first words in the lyrics view proves the fetch made with the
        // French country succeeded before the cache is cleared.
        waitFor(() -> text(activity, R.id.lyrics).startsWith("The kettle sings"));

        // The next start, with the SIM taken out: the stored country answers.
        newProcess();
        sim("");
        // With the SIM empty and Robolectric's default locale, FR can only come from what the
        // earlier run kept, not from a fresh detection.
        assertEquals("FR", CountryDetector.getCountryCode(app));
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void withoutSimTheLocaleCountryIsTaken() {
        // An empty SIM country counts as none, so the detector falls back to the locale, which the
        // qualifier en-rGB sets for this test only.
        sim("");
        assertEquals("GB", CountryDetector.getCountryCode(app));
    }

    @Test
    public void unsupportedCountryGetsNoLyrics() throws Exception {
        sim("dz");
        Activity activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        LyricsManager.setNowPlaying("Salt on the Window", "The Quiet Harbour", "Low Tide Radio", "com.spotify.music", 1, null, true);
        // Waiting for the title first shows the song was taken up, so missing lyrics are not just
        // a slow start.
        waitFor(() -> text(activity, R.id.artist_name_song_name).equals("Salt on the Window"));
        // The fixed pause gives the background fetch time to answer, and idling the main looper
        // then runs any posted UI update before the check.
        Thread.sleep(2000);
        shadowOf(getMainLooper()).idle();
        assertFalse(text(activity, R.id.lyrics).contains("There is salt on the window"));
    }

    private void sim(String country) {
        // An empty string makes the shadow report no SIM country.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(country);
    }

    /** Forgets the country found in this process, as a new process would. */
    private static void newProcess() throws Exception {
        // The field is found by name through reflection, so renaming cachedInfo fails here at
        // runtime with NoSuchFieldException rather than at compile time.
        Field found = CountryDetector.class.getDeclaredField("cachedInfo");
        found.setAccessible(true);
        // A null target object is accepted only because the field is static; for an instance field
        // this call would throw NullPointerException.
        found.set(null, null);
    }
}

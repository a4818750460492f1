/*
 * Checks the app's log file through PlayersTest's helpers: newProcessLog makes the next entries
 * behave as in a new process, and logged gives the file that holds the named entry. Entries go to
 * Log.txt in the cache directory, each with a millisecond timestamp. A start on the same day keeps
 * the earlier lines, while a start after the stored last log day changes leaves none of them.
 */
package com.valrezo.tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.valrezo.Lyrics.LyricApp;
import com.valrezo.Lyrics.LyricPrefs;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.regex.Pattern;

import static com.valrezo.Lyrics.PlayersTest.logged;
import static com.valrezo.Lyrics.PlayersTest.newProcessLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void entriesGoToLogFileInCacheDirWithTime() throws Exception {
        newProcessLog();
        File log = logged("Looking for lyrics");

        assertEquals(new File(LyricApp.instance.getCacheDir(), "Log.txt"), log);
        // (?m) lets ^ and $ match at each line break, so the entry must fill a whole line: date,
        // time to milliseconds, one space, then the text.
        assertTrue(Pattern.compile("(?m)^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} Looking for lyrics$").matcher(read(log)).find());
    }

    @Test
    public void startOnSameDayAppendsAndOnNewDayStartsAfresh() throws Exception {
        newProcessLog();
        logged("First start");
        logged("First start done");
        newProcessLog();
        // onCreate is run by hand after newProcessLog so that the start-up step runs as it would
        // at a real start.
        LyricApp.instance.onCreate();
        assertTrue(read(logged("Second start")).contains("First start done"));

        logged("Second start done");
        // Sets a last log day that always differs from today: today's day of month mod 28, plus 1.
        // For example, the 5th gives 6 and the 28th gives 1.
        LyricPrefs.setLastLogDay(LyricApp.instance, new Date().getDate() % 28 + 1);
        newProcessLog();
        LyricApp.instance.onCreate();
        String text = read(logged("Next day"));
        // The check works because every earlier entry holds a lowercase "start", while "Next day"
        // itself does not.
        assertFalse(text.contains("start"));
    }

    private static String read(File log) throws Exception {
        return new String(Files.readAllBytes(log.toPath()), "UTF-8");
    }
}

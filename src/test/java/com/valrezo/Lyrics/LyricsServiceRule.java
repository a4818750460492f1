/*
 * JUnit calls before ahead of each test and after once it ends, even on failure, so every test
 * gets its own running service.
 */
package com.valrezo.Lyrics;

import android.net.Uri;

import org.junit.rules.ExternalResource;

import com.lyrics.on.android.R;

import lyricsservice.LyricsService;

/**
 * Runs the lyrics service stand-in in-process on the port of the app's lyrics_service_url setting
 * for the length of a test.
 */
public final class LyricsServiceRule extends ExternalResource {
    private LyricsService service;

    @Override
    protected void before() throws Throwable {
        // The URL needs an explicit port, since Uri.getPort returns -1 when it has none.
        service = LyricsService.start(Uri.parse(LyricApp.instance.getString(R.string.lyrics_service_url)).getPort());
    }

    @Override
    protected void after() {
        service.stop();
    }
}

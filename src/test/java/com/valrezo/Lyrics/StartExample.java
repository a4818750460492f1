/*
 * Runs the start screen once and shows what it looks like. After ActivityMain is set up, a track
 * is played on a player's media session and the test waits for lyrics containing an expected word.
 * It then prints every visible non-empty text by walking the window's view tree, and draws the
 * decor view into a bitmap saved as a PNG. The native graphics mode is what makes the draw produce
 * real pixels.
 */
package com.valrezo.Lyrics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import com.lyrics.on.android.R;


/**
 * The start: does the host's part under Robolectric. Android creates LyricApp, then the launcher
 * ActivityMain goes through its lifecycle. With the lyrics service stand-in running, a player plays
 * a catalogue song through its media session; the texts on screen are printed and a picture of it
 * is saved to target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Rule
    public final LyricsServiceRule service = new LyricsServiceRule();

    @Test
    public void start() throws Exception {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        NowPlayingTest.play("com.spotify.music", "Copper Skyline", "Mira Vale");
        NowPlayingTest.waitFor(() -> NowPlayingTest.text(activity, R.id.lyrics).contains("copper"));

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen texts:");
        printTexts(screen);

        // The bitmap takes the decor view's laid-out size, which setup has already given it.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture saved to target/screen.png");
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so the walk stops there. TextView subclasses such
        // as buttons are printed too.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

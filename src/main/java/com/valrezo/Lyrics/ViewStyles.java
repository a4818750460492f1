/*
 * Maps an integer seed onto a fixed palette of six background and text colour pairs.
 */
package com.valrezo.Lyrics;

/**
 * Badge and header colours of the history and search lists and of the lyrics views they open.
 */
public final class ViewStyles {
    /**
     * An immutable pair of ARGB ints: a background and the text drawn on it.
     */
    public static final class ViewStyle {
        public final int background;
        public final int text;

        ViewStyle(int background, int text) {
            this.background = background;
            this.text = text;
        }
    }

    // White text on the darker colours, near-black text on the light ones.
    private static final ViewStyle[] PALETTE = new ViewStyle[] {
            new ViewStyle(0xff1e88e5, 0xffffffff),
            new ViewStyle(0xffe53935, 0xffffffff),
            new ViewStyle(0xff43a047, 0xffffffff),
            new ViewStyle(0xfffdd835, 0xff212121),
            new ViewStyle(0xff8e24aa, 0xffffffff),
            new ViewStyle(0xffffa726, 0xff212121) };

    /**
     * The same seed always gives the same style, so a row and the view it opens match.
     */
    public static ViewStyle styleFor(int seed) {
        // Math.abs after the remainder keeps negative seeds in range: -7 % 6 is -1, which gives
        // index 1.
        return PALETTE[Math.abs(seed % PALETTE.length)];
    }

    private ViewStyles() {
    }
}

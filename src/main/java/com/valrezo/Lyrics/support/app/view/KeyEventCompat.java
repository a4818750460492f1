/*
 * Answers whether a key event's meta state holds shift as its only modifier, or no modifiers at
 * all. The static impl is picked once at class load. From Honeycomb on, the platform KeyEvent
 * meta-state helpers answer. Before that, KeyEventEclair folds left and right modifier flags into
 * their basic flag, masks the state and compares the bits itself. The public static methods only
 * read the event's meta state and hand it to impl.
 */
package com.valrezo.Lyrics.support.app.view;

import android.os.Build;
import android.view.KeyEvent;

public final class KeyEventCompat {
    static KeyEventImpl impl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new KeyEventHoneycomb() : new KeyEventEclair();

    interface KeyEventImpl {
        boolean hasModifiers(int metaState);
        boolean hasNoModifiers(int metaState);
    }

    public static boolean hasModifiers(KeyEvent event) {
        return impl.hasModifiers(event.getMetaState());
    }

    public static boolean hasNoModifiers(KeyEvent event) {
        return impl.hasNoModifiers(event.getMetaState());
    }

    static final class KeyEventEclair implements KeyEventImpl {
        @Override
        public final boolean hasModifiers(int metaState) {
            // Normalizes and masks the state, then clears the side-specific shift and alt flags.
            // The call is true only when what remains equals META_SHIFT_ON.
            return adjustMetaState(adjustMetaState(normalizeMetaState(metaState) & META_ALL_MASK, KeyEvent.META_SHIFT_ON, KeyEvent.META_SHIFT_LEFT_ON, KeyEvent.META_SHIFT_RIGHT_ON), KeyEvent.META_ALT_ON, KeyEvent.META_ALT_LEFT_ON, KeyEvent.META_ALT_RIGHT_ON) == KeyEvent.META_SHIFT_ON;
        }

        @Override
        public final boolean hasNoModifiers(int metaState) {
            // A zero result after normalizing and masking means no bit kept by META_ALL_MASK is
            // set.
            return (normalizeMetaState(metaState) & META_ALL_MASK) == 0;
        }

        // Drops the left/right or the basic flag of a modifier, depending on which one is requested (shift only)
        private static int adjustMetaState(int metaState, int modifier, int leftMask, int rightMask) {
            // When modifier carries the shift bit, the side masks must not, or
            // IllegalArgumentException is thrown; the side bits are then cleared and the basic
            // flag kept. With the alt arguments passed above, neither branch matches, so the state
            // passes through unchanged.
            if ((modifier & KeyEvent.META_SHIFT_ON) != 0) {
                if (((leftMask | rightMask) & KeyEvent.META_SHIFT_ON) != 0) {
                    throw new IllegalArgumentException("bad arguments");
                }
                metaState &= ~(leftMask | rightMask);
            } else if (((leftMask | rightMask) & KeyEvent.META_SHIFT_ON) != 0) {
                metaState &= ~modifier;
            }
            return metaState;
        }

        private static int normalizeMetaState(int metaState) {
            // A left or right flag implies the basic flag, so it is set here before masking; for
            // example, left-shift alone gains META_SHIFT_ON.
            if ((metaState & (KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON)) != 0) {
                metaState |= KeyEvent.META_SHIFT_ON;
            }
            if ((metaState & (KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_RIGHT_ON)) != 0) {
                metaState |= KeyEvent.META_ALT_ON;
            }
            return metaState & META_ALL_MASK;
        }

        static final int META_ALL_MASK = 0xf7;
    }

    static final class KeyEventHoneycomb implements KeyEventImpl {
        @Override
        public final boolean hasModifiers(int metaState) {
            // True only when shift is the one modifier set, per KeyEvent.metaStateHasModifiers.
            return KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_SHIFT_ON);
        }

        @Override
        public final boolean hasNoModifiers(int metaState) {
            return KeyEvent.metaStateHasNoModifiers(metaState);
        }
    }
}

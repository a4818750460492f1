/*
 * Reads pointer ids, indexes and coordinates from a MotionEvent across platform levels. impl is
 * fixed at class load. From Eclair on, each call forwards to the event's per-pointer methods.
 * Before that, MotionEventBase treats every event as having a single pointer, id 0 at index 0.
 * getActionIndex decodes the pointer index from the action bits directly and does not go through
 * impl.
 */
package com.valrezo.Lyrics.support.app.view;

import android.os.Build;
import android.view.MotionEvent;

public final class MotionEventCompat {
    static MotionEventImpl impl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR ? new MotionEventEclair() : new MotionEventBase();

    interface MotionEventImpl {
        int findPointerIndex(MotionEvent event, int pointerId);
        int getPointerId(MotionEvent event, int pointerIndex);
        float getX(MotionEvent event, int pointerIndex);
        float getY(MotionEvent event, int pointerIndex);
    }

    /**
     * Any index other than 0 makes the getters here throw IndexOutOfBoundsException.
     * findPointerIndex returns -1 for any id other than 0, which matches the not-found value of
     * MotionEvent.findPointerIndex.
     */
    static final class MotionEventBase implements MotionEventImpl {
        @Override
        public final int findPointerIndex(MotionEvent event, int pointerId) {
            return pointerId == 0 ? 0 : -1;
        }

        @Override
        public final int getPointerId(MotionEvent event, int pointerIndex) {
            if (pointerIndex != 0) {
                throw new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers");
            }
            return 0;
        }

        @Override
        public final float getX(MotionEvent event, int pointerIndex) {
            if (pointerIndex != 0) {
                throw new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers");
            }
            // Index 0 is the only pointer, so the single-pointer getX is its coordinate.
            return event.getX();
        }

        @Override
        public final float getY(MotionEvent event, int pointerIndex) {
            if (pointerIndex != 0) {
                throw new IndexOutOfBoundsException("Pre-Eclair does not support multiple pointers");
            }
            return event.getY();
        }
    }

    static final class MotionEventEclair implements MotionEventImpl {
        @Override
        public final int findPointerIndex(MotionEvent event, int pointerId) {
            return event.findPointerIndex(pointerId);
        }

        @Override
        public final int getPointerId(MotionEvent event, int pointerIndex) {
            return event.getPointerId(pointerIndex);
        }

        @Override
        public final float getX(MotionEvent event, int pointerIndex) {
            return event.getX(pointerIndex);
        }

        @Override
        public final float getY(MotionEvent event, int pointerIndex) {
            return event.getY(pointerIndex);
        }
    }

    public static int getActionIndex(MotionEvent event) {
        // Keeps the bits under ACTION_POINTER_INDEX_MASK and shifts them down. For example, action
        // 0x0105 gives (0x0105 & 0xff00) >> 8 = 1, so pointer index 1.
        return ((event.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT);
    }

    public static int findPointerIndex(MotionEvent event, int pointerId) {
        return impl.findPointerIndex(event, pointerId);
    }

    public static int getPointerId(MotionEvent event, int pointerIndex) {
        return impl.getPointerId(event, pointerIndex);
    }

    public static float getX(MotionEvent event, int pointerIndex) {
        return impl.getX(event, pointerIndex);
    }

    public static float getY(MotionEvent event, int pointerIndex) {
        return impl.getY(event, pointerIndex);
    }

    private static final int ACTION_POINTER_INDEX_MASK = 0xff00;
    private static final int ACTION_POINTER_INDEX_SHIFT = 8;
}

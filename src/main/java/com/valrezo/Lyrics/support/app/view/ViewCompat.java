/*
 * Routes view calls to the platform method where the running level has it, and to a fallback
 * otherwise. impl is built once at class load from a chain of SDK checks. The level classes extend
 * one another, so each inherits every override of the classes above it and adds its own. Each
 * public static method just forwards to impl with the same arguments.
 */
package com.valrezo.Lyrics.support.app.view;

import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;

public final class ViewCompat {
    /**
     * The checks run from the highest level down and the first match wins. On Ice Cream Sandwich,
     * for example, ViewCompatIcs is used; it inherits getOverScrollMode from ViewCompatHoneycomb
     * and the frame delay and setLayerType of ViewCompatHoneycombMr1. Below Gingerbread,
     * ViewCompatBase is used.
     */
    static ViewCompatImpl impl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? new ViewCompatJellybeanMr1()
            : Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? new ViewCompatJellybean()
                    : Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new ViewCompatIcs()
                            : Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new ViewCompatHoneycombMr1()
                                    : Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? new ViewCompatHoneycomb()
                                            : new ViewCompatBase();

    interface ViewCompatImpl {
        boolean canScrollHorizontally(View view, int direction);
        int getOverScrollMode(View view);
        void setAccessibilityDelegate(View view, AccessibilityDelegateCompat delegate);
        void postInvalidateOnAnimation(View view);
        void postOnAnimation(View view, Runnable r);
        void setLayerType(View view, int layerType);
        int getImportantForAccessibility(View view);
        void setImportantForAccessibility(View view);
    }

    public static boolean canScrollHorizontally(View view, int direction) {
        return impl.canScrollHorizontally(view, direction);
    }

    static class ViewCompatBase implements ViewCompatImpl {
        @Override
        public boolean canScrollHorizontally(View view, int direction) {
            // With no platform check available, this reports that the view cannot scroll in either
            // direction.
            return false;
        }

        @Override
        public int getOverScrollMode(View view) {
            return View.OVER_SCROLL_NEVER;
        }

        @Override
        public void setAccessibilityDelegate(View view, AccessibilityDelegateCompat delegate) {}

        @Override
        public void postInvalidateOnAnimation(View view) {
            // Both posting fallbacks wait getFrameDelay() milliseconds, which subclasses may
            // change; here it is 10.
            view.postInvalidateDelayed(getFrameDelay());
        }

        @Override
        public void postOnAnimation(View view, Runnable r) {
            view.postDelayed(r, getFrameDelay());
        }

        long getFrameDelay() {
            return 10;
        }

        @Override
        public int getImportantForAccessibility(View v) {
            // Below Jelly Bean this is always AUTO, whatever the view's setting.
            return View.IMPORTANT_FOR_ACCESSIBILITY_AUTO;
        }

        @Override
        public void setImportantForAccessibility(View v) {}

        @Override
        public void setLayerType(View view, int layerType) {}
    }

    static class ViewCompatHoneycomb extends ViewCompatBase {
        @Override
        public final int getOverScrollMode(View view) {
            return view.getOverScrollMode();
        }
    }

    static class ViewCompatHoneycombMr1 extends ViewCompatHoneycomb {
        @Override
        final long getFrameDelay() {
            // The ValueAnimator frame interval replaces the fixed 10 ms for both posting fallbacks
            // inherited from ViewCompatBase.
            return ValueAnimator.getFrameDelay();
        }

        @Override
        public final void setLayerType(View view, int layerType) {
            // Passes a null paint, so no paint is set for the layer.
            view.setLayerType(layerType, null);
        }
    }

    static class ViewCompatIcs extends ViewCompatHoneycombMr1 {
        @Override
        public final boolean canScrollHorizontally(View view, int direction) {
            return view.canScrollHorizontally(direction);
        }

        @Override
        public final void setAccessibilityDelegate(View view, AccessibilityDelegateCompat delegate) {
            // Casts the compat wrapper's delegate field, so it must hold a
            // View.AccessibilityDelegate or a ClassCastException is thrown.
            view.setAccessibilityDelegate((View.AccessibilityDelegate) delegate.delegate);
        }
    }

    static class ViewCompatJellybean extends ViewCompatIcs {
        @Override
        public final void postInvalidateOnAnimation(View view) {
            view.postInvalidateOnAnimation();
        }

        @Override
        public final void postOnAnimation(View view, Runnable r) {
            view.postOnAnimation(r);
        }

        @Override
        public final int getImportantForAccessibility(View v) {
            return v.getImportantForAccessibility();
        }

        @Override
        public final void setImportantForAccessibility(View v) {
            // Takes no mode argument: the view is always marked IMPORTANT_FOR_ACCESSIBILITY_YES.
            // Below Jelly Bean the call does nothing.
            v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    /**
     * Adds no overrides, so from Jelly Bean MR1 on the behaviour is that of ViewCompatJellybean.
     */
    static final class ViewCompatJellybeanMr1 extends ViewCompatJellybean {
    }

    public static int getOverScrollMode(View view) {
        return impl.getOverScrollMode(view);
    }

    public static void setAccessibilityDelegate(View view, AccessibilityDelegateCompat delegate) {
        impl.setAccessibilityDelegate(view, delegate);
    }

    public static void postInvalidateOnAnimation(View view) {
        impl.postInvalidateOnAnimation(view);
    }

    public static void postOnAnimation(View view, Runnable runnable) {
        impl.postOnAnimation(view, runnable);
    }

    public static int getImportantForAccessibility(View v) {
        return impl.getImportantForAccessibility(v);
    }

    public static void setImportantForAccessibility(View v) {
        impl.setImportantForAccessibility(v);
    }
    
    public static void setLayerType(View view, int layerType) {
        impl.setLayerType(view, layerType);
    }
}

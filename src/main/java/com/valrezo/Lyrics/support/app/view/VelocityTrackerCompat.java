/*
 * Reads a tracker's horizontal velocity for one pointer. impl is chosen once at class load; from
 * Honeycomb on, the per-pointer getXVelocity of VelocityTracker is used.
 */
package com.valrezo.Lyrics.support.app.view;

import android.os.Build;
import android.view.VelocityTracker;

public final class VelocityTrackerCompat {
    static VelocityTrackerImpl impl = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? new VelocityTrackerHoneycomb() : new VelocityTrackerBase();

    interface VelocityTrackerImpl {
        float getXVelocity(VelocityTracker tracker, int pointerId);
    }

    static final class VelocityTrackerBase implements VelocityTrackerImpl {
        @Override
        public final float getXVelocity(VelocityTracker tracker, int pointerId) {
            // The pointer id is ignored here and the tracker's single X velocity is returned, so
            // on these levels every pointer reports the same value.
            return tracker.getXVelocity();
        }
    }

    static final class VelocityTrackerHoneycomb implements VelocityTrackerImpl {
        @Override
        public final float getXVelocity(VelocityTracker tracker, int pointerId) {
            return tracker.getXVelocity(pointerId);
        }
    }

    public static float getXVelocity(VelocityTracker tracker, int pointerId) {
        return impl.getXVelocity(tracker, pointerId);
    }
}

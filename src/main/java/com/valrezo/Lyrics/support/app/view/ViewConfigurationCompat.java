/*
 * Gives the touch slop a view should use for paging gestures. impl is chosen once at class load.
 * From Honeycomb on, the platform's scaled paging slop is returned; earlier levels fall back to
 * the general scaled touch slop.
 */
package com.valrezo.Lyrics.support.app.view;

import android.os.Build;
import android.view.ViewConfiguration;

public final class ViewConfigurationCompat {
    interface ViewConfigurationCompatImpl {
        int getScaledPagingTouchSlop(ViewConfiguration config);
    }

    static ViewConfigurationCompatImpl impl = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new ViewConfigurationCompatHoneycomb() : new ViewConfigurationCompatBase();

    static final class ViewConfigurationCompatBase implements ViewConfigurationCompatImpl {
        @Override
        public final int getScaledPagingTouchSlop(ViewConfiguration config) {
            // The general scaled touch slop is returned on these levels instead of the paging
            // value.
            return config.getScaledTouchSlop();
        }
    }

    static final class ViewConfigurationCompatHoneycomb implements ViewConfigurationCompatImpl {
        @Override
        public final int getScaledPagingTouchSlop(ViewConfiguration config) {
            return config.getScaledPagingTouchSlop();
        }
    }

    public static int getScaledPagingTouchSlop(ViewConfiguration config) {
        return impl.getScaledPagingTouchSlop(config);
    }
}

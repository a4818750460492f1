/*
 * Flips the drawable's reversed flag after each animation, so its next morph rotates from 90 to
 * 180 degrees instead of 0 to 90.
 */
package com.valrezo.Lyrics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class ReverseToggleListener extends AnimatorListenerAdapter {
    final MorphingBarsDrawable drawable;
    
    ReverseToggleListener(final MorphingBarsDrawable drawable) {
        this.drawable = drawable;
    }
    
    public final void onAnimationEnd(final Animator animator) {
        drawable.reversed = !drawable.reversed;
    }
}

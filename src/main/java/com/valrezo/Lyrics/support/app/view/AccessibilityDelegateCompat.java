/*
 * Keeps the given delegate, untyped, in a final package-visible field.
 */
package com.valrezo.Lyrics.support.app.view;

/**
 * Wraps the platform View.AccessibilityDelegate that ViewCompat installs on a view from ICS on.
 */
public class AccessibilityDelegateCompat {
    final Object delegate;

    public AccessibilityDelegateCompat(Object delegate) {
        this.delegate = delegate;
    }
}

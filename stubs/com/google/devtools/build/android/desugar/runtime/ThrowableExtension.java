package com.google.devtools.build.android.desugar.runtime;

// Stand-in for the desugaring runtime's helper: prints the stack trace as Throwable does.
public final class ThrowableExtension {
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}

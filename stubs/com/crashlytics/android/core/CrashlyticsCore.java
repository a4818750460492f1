package com.crashlytics.android.core;

// Stand-in for the crash-report service's kit, handed to Fabric.with.
public class CrashlyticsCore {
}

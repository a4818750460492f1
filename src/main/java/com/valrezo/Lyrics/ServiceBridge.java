/*
 * Holds one package-visible reference that other classes in this package set and read.
 */
package com.valrezo.Lyrics;

/**
 * Links the running NLService to the remote controller that sends media keys on KitKat. target
 * stays null where media sessions or broadcasts are used instead.
 */
public final class ServiceBridge {
    NLServiceKitKat target;
}

/*
 * Holds one static int, mode, shared package-wide and starting at 0.
 */
package com.valrezo.tools.media;

final class MediaSettings {
    static int mode = 0;
}

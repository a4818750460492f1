/*
 * Holds two package-visible static byte arrays: a 16-byte salt and a 20-byte key.
 */
package com.valrezo.Lyrics;

public final class KeyMaterial {


    static byte[] saltBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0};

    static byte[] keyBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
}

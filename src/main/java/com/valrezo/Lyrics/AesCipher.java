/*
 * Returns every string it is given unchanged; the key passed to the constructor is not kept.
 */
package com.valrezo.Lyrics;

/**
 * Decodes nothing: decrypt returns its argument unchanged, so the billing key and the SKUs that
 * PurchaseManager hands it stay hidden.
 */
public final class AesCipher {

    public AesCipher(String key) {
    }

    public String decrypt(String data) {
        return data;
    }
}

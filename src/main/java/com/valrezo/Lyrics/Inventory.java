/*
 * Maps of product details and purchases, with a lookup of purchase tokens by product.
 */
package com.valrezo.Lyrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Inventory {

    Inventory() {
    }

    /**
     * Scans every purchase, so a product bought more than once yields several tokens, and no match
     * returns an empty list.
     */
    final List<String> getTokensBySku(String sku) {
        List res = new ArrayList();
        for (Purchase p : purchases.values()) {
            if (p.sku.equals(sku)) {
                res.add(p.token);
            }
        }
        return res;
    }
    Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchases = new HashMap<String, Purchase>();
}

/*
 * Parses a product's JSON text into id, type, price, title and description fields, and keeps the
 * raw text for toString.
 */
package com.valrezo.Lyrics;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {

    public SkuDetails(String sku, String json) throws JSONException {
        this.sku = sku;
        this.json = json;
        // Malformed JSON makes the constructor throw JSONException, and missing keys become empty
        // strings through optString.
        JSONObject o = new JSONObject(this.json);
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    @Override
    public final String toString() {
        return "SkuDetails:" + json;
    }
    String sku;
    String json;
    String productId;
    String type;
    String price;
    String title;
    String description;
}

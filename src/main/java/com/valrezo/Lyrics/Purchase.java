/*
 * Parses one purchase's JSON into its SKU, token, time and state. The opt getters turn missing
 * fields into empty strings or zero, so only text that is not a JSON object throws.
 */
package com.valrezo.Lyrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service returns it; state 0 is purchased.
 */
public final class Purchase {

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.sku = o.optString("productId");
        this.token = o.optString("purchaseToken");
        this.purchaseTime = o.optLong("purchaseTime");
        this.state = o.optInt("purchaseState");
    }
    String sku;
    String token;
    long purchaseTime;
    int state;
}

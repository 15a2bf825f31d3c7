/* Stand-in for the Play Billing Library's SkuDetails: one product listing as the billing service describes it in JSON. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    public final JSONObject b;

    public SkuDetails(String json) throws JSONException {
        b = new JSONObject(json);
    }

    /** Product type, "inapp" or "subs". */
    public String a() {
        return b.optString("type");
    }

    @Override
    public String toString() {
        return "SkuDetails" + b;
    }
}

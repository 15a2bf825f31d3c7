/* Stand-in for the Play Billing Library's Purchase: one purchase as the billing service describes it in JSON. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    public final JSONObject c;

    public Purchase(String json) throws JSONException {
        c = new JSONObject(json);
    }

    /** Purchase state: 2 pending (JSON purchaseState 4), otherwise 1 purchased. */
    public int a() {
        return c.optInt("purchaseState") == 4 ? 2 : 1;
    }

    public String b() {
        return c.optString("purchaseToken");
    }

    /** Whether the purchase is acknowledged. */
    public boolean c() {
        return c.optBoolean("acknowledged", true);
    }

    @Override
    public String toString() {
        return "Purchase" + c;
    }

    /** Stand-in for Purchase.PurchasesResult. */
    public static final class a_2 {
        public final List a;
        public final w0.c_2 b;

        public a_2(w0.c_2 result, List<Purchase> purchases) {
            a = purchases;
            b = result;
        }
    }
}

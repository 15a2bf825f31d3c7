/* Stand-in for the Play Billing Library's BillingFlowParams (R8 name d_2). */
package com.android.billingclient.api;

import java.util.ArrayList;

public final class d_2 {
    /** The first product names a package. */
    public boolean a;
    /** Obfuscated account id. */
    public String b;
    /** Token of the purchase being replaced. */
    public String c;
    /** Obfuscated profile id. */
    public String d;
    /** Proration mode. */
    public int e;
    /** Product offers. */
    public y1.r_2 f;
    public ArrayList<SkuDetails> g;
    /** VR purchase. */
    public boolean h;
}

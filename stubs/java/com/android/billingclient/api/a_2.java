/* Stand-in for the Play Billing Library's BillingClient (R8 name a_2). */
package com.android.billingclient.api;

public abstract class a_2 {
    /** Ends the connection. */
    public abstract void a();

    /** Whether the client is connected. */
    public abstract boolean b();

    /** The in-app purchases the user owns. */
    public abstract Purchase.a_2 c();

    /** Connects, then tells the listener. */
    public abstract void d(w0.b_2 listener);
}

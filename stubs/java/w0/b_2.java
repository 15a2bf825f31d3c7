/* Stand-in for the Play Billing Library's BillingClientStateListener (R8 name w0.b_2). */
package w0;

public interface b_2 {
    void onBillingSetupFinished(c_2 result);

    void onBillingServiceDisconnected();
}

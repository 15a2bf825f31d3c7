/* Stand-in for the Play Billing Library's AcknowledgePurchaseResponseListener (its R8 name is not in the code; w0.g_2 here). */
package w0;

public interface g_2 {
    void a(c_2 result);
}

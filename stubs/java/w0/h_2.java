/* Stand-in for the Play Billing Library's ConsumeResponseListener (its R8 name is not in the code; w0.h_2 here). */
package w0;

public interface h_2 {
    void a(c_2 result, String purchaseToken);
}

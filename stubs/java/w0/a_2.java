/* Stand-in for the Play Billing Library's AcknowledgePurchaseParams (R8 name w0.a_2). */
package w0;

public final class a_2 {
    public String a;
}

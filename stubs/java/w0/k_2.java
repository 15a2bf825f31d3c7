/* Stand-in for the Play Billing Library's table of fixed BillingResults (R8 name w0.k_2). */
package w0;

public final class k_2 {
    public static final c_2 b = a(3, "Acknowledgement is not supported by this service.");
    public static final c_2 e = a(5, "The product type is empty.");
    public static final c_2 f = a(-2, "Extra purchase parameters are not supported.");
    public static final c_2 g = a(5, "The purchase token is empty.");
    public static final c_2 i = a(0, "");
    public static final c_2 j = a(-1, "The billing service is not connected.");
    public static final c_2 k = a(-3, "The billing service did not answer in time.");
    public static final c_2 l = a(-2, "Subscriptions are not supported.");
    public static final c_2 m = a(-2, "Buying several products at once is not supported.");
    public static final c_2 n = a(-2, "Offer tokens are not supported.");
    public static final c_2 o = a(-2, "Product offers are not supported.");
    public static final c_2 p = a(-2, "Alternative billing is not supported.");

    public static c_2 a(int code, String message) {
        c_2 result = new c_2();
        result.a = code;
        result.b = message;
        return result;
    }
}

/* Stand-in for one product id of the Play Billing Library's SkuDetailsParams (R8 name w0.l_2). */
package w0;

public final class l_2 {
    public final String a;

    public l_2(String productId) {
        a = productId;
    }
}

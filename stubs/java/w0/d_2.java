/* Stand-in for the Play Billing Library's ConsumeParams (R8 name w0.d_2). */
package w0;

public final class d_2 {
    public String a;
}

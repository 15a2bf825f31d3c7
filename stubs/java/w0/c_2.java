/* Stand-in for the Play Billing Library's BillingResult (R8 name w0.c_2): a response code and its message. */
package w0;

public final class c_2 {
    /** Response code: 0 OK, 1 user canceled, 4 item unavailable, 6 error, 7 already owned, 8 not owned, -1 disconnected, -3 timeout. */
    public int a;
    public String b;
}

/* Stand-in for the Play Billing Library's report of a failed launchBillingFlow to the purchases listener (R8 name w0.s_2). */
package w0;

import com.android.billingclient.api.b_2;

public final class s_2 implements Runnable {
    private final b_2 client;
    private final c_2 result;

    public s_2(b_2 client, c_2 result) {
        this.client = client;
        this.result = result;
    }

    @Override
    public void run() {
        client.listener.onPurchasesUpdated(result, null);
    }
}

/* Stand-in for the service call of the Play Billing Library's acknowledgePurchase (R8 name w0.p_2). */
package w0;

import com.android.billingclient.api.b_2;

import java.util.concurrent.Callable;

public final class p_2 implements Callable<Void> {
    private final b_2 client;
    private final a_2 params;
    private final g_2 listener;

    public p_2(b_2 client, a_2 params, g_2 listener) {
        this.client = client;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Void call() {
        listener.a(client.acknowledge(params.a));
        return null;
    }
}

/* Stand-in for the service call of the Play Billing Library's consumeAsync (R8 name w0.q_2). */
package w0;

import com.android.billingclient.api.b_2;

import java.util.concurrent.Callable;

public final class q_2 implements Callable<Void> {
    private final b_2 client;
    private final d_2 params;
    private final h_2 listener;

    public q_2(b_2 client, d_2 params, h_2 listener) {
        this.client = client;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Void call() {
        listener.a(client.consume(params.a), params.a);
        return null;
    }
}

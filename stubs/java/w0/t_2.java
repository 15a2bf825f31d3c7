/* Stand-in for the product details query of the Play Billing Library's querySkuDetailsAsync (R8 name w0.t_2). */
package w0;

import com.android.billingclient.api.b_2;

import java.util.List;
import java.util.concurrent.Callable;

public final class t_2 implements Callable<Void> {
    private final b_2 client;
    private final String type;
    private final List<l_2> ids;
    private final e listener;

    public t_2(b_2 client, String type, List<l_2> ids, e listener) {
        this.client = client;
        this.type = type;
        this.ids = ids;
        this.listener = listener;
    }

    @Override
    public Void call() {
        listener.onSkuDetailsResponse(k_2.i, client.skuDetails(type, ids));
        return null;
    }
}

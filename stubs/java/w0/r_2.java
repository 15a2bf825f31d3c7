/* Stand-in for the plain buy-intent request of the Play Billing Library's launchBillingFlow (R8 name w0.r_2). */
package w0;

import android.os.Bundle;

import com.android.billingclient.api.b_2;

import java.util.concurrent.Callable;

public final class r_2 implements Callable<Bundle> {
    private final b_2 client;
    private final String sku;
    private final String type;

    public r_2(b_2 client, String sku, String type) {
        this.client = client;
        this.sku = sku;
        this.type = type;
    }

    @Override
    public Bundle call() {
        return client.buyIntent(sku, type, null);
    }
}

/* Stand-in for the buy-intent request with extra parameters of the Play Billing Library's launchBillingFlow (R8 name w0.o_2). */
package w0;

import android.os.Bundle;

import com.android.billingclient.api.b_2;

import java.util.concurrent.Callable;

public final class o_2 implements Callable<Bundle> {
    private final b_2 client;
    private final String sku;
    private final String type;
    private final Bundle extras;

    public o_2(b_2 client, int apiVersion, String sku, String type, com.android.billingclient.api.d_2 params, Bundle extras) {
        this.client = client;
        this.sku = sku;
        this.type = type;
        this.extras = extras;
    }

    @Override
    public Bundle call() {
        return client.buyIntent(sku, type, extras);
    }
}

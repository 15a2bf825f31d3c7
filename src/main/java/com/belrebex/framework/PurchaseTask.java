/*
 * Callback that, when invoked with a result, queues a PurchaseAcknowledgedTask on the billing
 * services' task runner. It carries the stored product id, purchase token and Purchase, so that
 * work runs there and not in this callback.
 */
package com.belrebex.framework;

import com.android.billingclient.api.Purchase;

public final class PurchaseTask implements w0.g_2 {
    public final FeralGoogleBillingServices.PurchaseFlowState owner;
    public final String productId;
    public final String purchaseToken;
    public final Purchase purchase;

    public PurchaseTask(FeralGoogleBillingServices.PurchaseFlowState owner, String productId, String purchaseToken, Purchase purchase) {
        this.owner = owner;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchase = purchase;
    }

    @Override
    public final void a(w0.c_2 result) {
        String productId = this.productId;
        String purchaseToken = this.purchaseToken;
        Purchase purchase = this.purchase;
        FeralGoogleBillingServices.PurchaseFlowState flow = this.owner;
        // PurchaseAcknowledgedTask is an inner class, so the services.new form binds it to that
        // services instance.
        flow.services.mTaskRunner.execute(flow.services.new PurchaseAcknowledgedTask(result, productId, purchaseToken, purchase));
    }
}

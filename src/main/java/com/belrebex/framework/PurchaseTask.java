package com.belrebex.framework;

import com.android.billingclient.api.Purchase;

public final class PurchaseTask {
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

    public final void onResult (w0.c_2 result) {
        String productId = this.productId;
        String purchaseToken = this.purchaseToken;
        Purchase purchase = this.purchase;
        FeralGoogleBillingServices.PurchaseFlowState flow = this.owner;
        flow.services.mTaskRunner.execute(flow.services.new PurchaseResultTask(result, productId, purchaseToken, purchase));
    }
}

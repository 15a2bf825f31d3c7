/*
 * Finishes one consume request: it reports the outcome to native code under both the stored and
 * the received purchase token, removes the request from the pending queue and starts the next
 * queued request.
 */
package com.belrebex.framework;

public final class ConsumeCompleteHandler implements w0.h_2 {
    public final FeralGoogleBillingServices.ConsumeFlowState owner;
    public final String purchaseToken;
    public final FeralGoogleBillingServices.PendingRequest request;

    public ConsumeCompleteHandler(FeralGoogleBillingServices.ConsumeFlowState owner, String purchaseToken, FeralGoogleBillingServices.PendingRequest request) {
        this.owner = owner;
        this.purchaseToken = purchaseToken;
        this.request = request;
    }

    @Override
    public final void a(final w0.c_2 result, final String purchaseToken) {
        FeralGoogleBillingServices services = this.owner.services;

        services.getBillingResultDebugMsg(result);

        boolean success = result.a == 0;
        FeralGoogleBillingServices.nativeConsumePurchaseCompleted(this.purchaseToken, purchaseToken, success);

        // The finished request is removed before executePendingRequest is called, so the queue
        // only moves on after this result has been reported.
        services.removePendingRequest(300, this.request);
        services.executePendingRequest();
    }
}

/*
 * Dialog callback that, for any button, calls onPendingPurchasesClose with its stored key on the
 * owning task's billing services and returns false.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.FeralCommonDialog;

public final class PendingPurchasesCloseListener implements FeralCommonDialog.ResultCallback {
    public final FeralGoogleBillingServices.PurchaseUpdateTask owner;
    public final String pendingKey;

    public PendingPurchasesCloseListener(FeralGoogleBillingServices.PurchaseUpdateTask owner, String pendingKey) {
        this.owner = owner;
        this.pendingKey = pendingKey;
    }

    @Override
    public final boolean onDialogButton(FeralCommonDialog dialog, int which, int code, Object[] extra) {
        owner.services.onPendingPurchasesClose(this.pendingKey);
        return false;
    }
}

/* Engine stand-in for the billing natives: records what billing reports to the engine. */
package com.belrebex.framework.engine;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.belrebex.framework.FeralGoogleBillingServices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FeralGoogleBillingServices.class)
public class ShadowFeralGoogleBillingServices {
    @Implementation
    protected static void nativeConsumePurchaseCompleted(String str, String str2, boolean z) {
        Engine.record("nativeConsumePurchaseCompleted", str, str2, z);
    }

    @Implementation
    protected static void nativeProcessPurchaseItems(boolean z, Purchase[] purchaseArr, boolean z2) {
        Engine.record("nativeProcessPurchaseItems", z, purchaseArr, z2);
    }

    @Implementation
    protected static void nativeProductDetails(SkuDetails[] skuDetailsArr) {
        Engine.record("nativeProductDetails", (Object) skuDetailsArr);
    }

    @Implementation
    protected static void nativeRequestPurchaseCompleted(int i, String str) {
        Engine.record("nativeRequestPurchaseCompleted", i, str);
    }

    @Implementation
    protected static void nativeSetObfuscatedAccountID(String str) {
        Engine.record("nativeSetObfuscatedAccountID", str);
    }

    @Implementation
    protected static void nativeAcknowledgePurchase(Purchase data) {
        Engine.record("nativeAcknowledgePurchase", data);
    }
}

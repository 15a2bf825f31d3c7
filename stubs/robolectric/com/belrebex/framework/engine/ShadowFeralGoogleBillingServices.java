/*
 * Engine stand-in for the billing natives: records what billing reports to the engine, and answers a
 * purchase to acknowledge as the engine does, with acknowledgePurchase once it accepts the purchase or
 * acknowledgePurchaseFailed when it refuses it (acceptPurchases).
 */
package com.belrebex.framework.engine;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.belrebex.framework.FeralGoogleBillingServices;

import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FeralGoogleBillingServices.class)
public class ShadowFeralGoogleBillingServices {
    /** The engine's verdict on purchases to acknowledge. */
    public static boolean acceptPurchases = true;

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
        final FeralGoogleBillingServices billing = Engine.activity.getBilling();
        final String sku = data.c.optString("productId");
        final String token = data.b();
        final boolean accept = acceptPurchases;
        Engine.answer(() -> {
            if (!accept) {
                billing.acknowledgePurchaseFailed(sku, token);
                return;
            }
            try {
                // acknowledgePurchase is private: the engine reaches it through JNI.
                Method acknowledge = FeralGoogleBillingServices.class.getDeclaredMethod("acknowledgePurchase", String.class, String.class);
                acknowledge.setAccessible(true);
                acknowledge.invoke(billing, sku, token);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}

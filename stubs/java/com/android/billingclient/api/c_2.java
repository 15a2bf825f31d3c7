/* Stand-in for the Play Billing Library's BillingFlowParams.ProductDetailsParams (R8 name c_2). */
package com.android.billingclient.api;

public final class c_2 {
}

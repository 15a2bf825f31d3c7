/*
 * Stand-in for the Play Billing Library's ProxyBillingActivity together with the Play purchase screen it
 * opens: it settles the order that the billing service opened for BUY_INTENT and closes.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;

public class ProxyBillingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getParcelableExtra("BUY_INTENT") != null) {
            b_2.settleOrder();
        }
        finish();
    }
}

/* Stand-in for the Play Billing Library's PurchasesUpdatedListener (R8 name w0.f_2). */
package w0;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface f_2 {
    void onPurchasesUpdated(c_2 result, List<Purchase> purchases);
}

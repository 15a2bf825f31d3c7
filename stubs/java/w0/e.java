/* Stand-in for the Play Billing Library's SkuDetailsResponseListener (R8 name w0.e). */
package w0;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface e {
    void onSkuDetailsResponse(c_2 result, List<SkuDetails> details);
}

/*
 * Single-method callback that is handed a BillingResult together with a list of ProductDetails.
 */
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface PurchaseHistoryListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<ProductDetails> list);
}

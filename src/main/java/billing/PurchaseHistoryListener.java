package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.e_2;

import java.util.List;

/**
 * Single-method callback, so it can be given as a lambda.
 */
public interface PurchaseHistoryListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<e_2> list);
}

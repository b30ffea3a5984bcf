/*
 * Static helpers that fill the Play Billing library's internal message builders and return the
 * built messages.
 */
package billing;

import com.android.billingclient.api.BillingResult;
import com.google.android.gms.internal.play_billing.zzfa;
import com.google.android.gms.internal.play_billing.zzfb;
import com.google.android.gms.internal.play_billing.zzfe;
import com.google.android.gms.internal.play_billing.zzff;
import com.google.android.gms.internal.play_billing.zzfh;
import com.google.android.gms.internal.play_billing.zzfj;

public final class PurchaseProtos {
    /**
     * Copies two values read from billingResult, plus type, into a nested builder. It then
     * attaches that builder and packageCode to the outer builder, builds it and casts the result.
     */
    public static zzfb buildPurchaseRecord(int type, int packageCode, BillingResult billingResult) {
        zzfa recordBuilder = zzfb.zzv();
        zzfh resultBuilder = zzfj.zzv();
        resultBuilder.zzj(billingResult.b());
        resultBuilder.zzi(billingResult.a());
        resultBuilder.zzk(type);
        recordBuilder.zzi(resultBuilder);
        recordBuilder.zzk(packageCode);
        return (zzfb) recordBuilder.zzc();
    }

    /**
     * Builds a message that holds only the given count.
     */
    public static zzff buildCountRecord(int count) {
        zzfe countBuilder = zzff.zzv();
        countBuilder.zzj(count);
        return (zzff) countBuilder.zzc();
    }
}

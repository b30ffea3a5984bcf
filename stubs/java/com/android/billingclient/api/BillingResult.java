// Stand-in for Play Billing's com.android.billingclient.api.BillingResult (the billing library is
// not served here): the response code and debug message of a store answer.
package com.android.billingclient.api;

/**
 * Holds a store answer's code and message; toString names only the seven codes listed and prints
 * any other code (ERROR, BILLING_UNAVAILABLE) as a number, where the real library names them.
 */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return "Response Code: " + codeName(responseCode) + ", Debug Message: " + debugMessage;
    }

    private static String codeName(int code) {
        switch (code) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.OK: return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED: return "USER_CANCELED";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "ITEM_NOT_OWNED";
            default: return String.valueOf(code);
        }
    }
}

// Stand-in for Google Play Billing, which no registry here serves: only the members the app calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** purchases is null when the flow did not end with purchases. */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

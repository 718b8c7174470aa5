/*
 * Receives SKU details from the purchase manager and passes them to the purchase activity's
 * yearly-SKU update handler, together with the manager captured at construction.
 */
package com.android.cts.squarehomepro;

import com.android.billingclient.api.SkuDetails;

public final class BillingDetailsCallback implements PurchaseManager.SkuDetailsCallback {
    public final PurchaseActivity purchaseActivity;
    public final PurchaseManager purchaseManager;

    public BillingDetailsCallback(PurchaseActivity purchaseActivity, PurchaseManager purchaseManager) {
        this.purchaseActivity = purchaseActivity;
        this.purchaseManager = purchaseManager;
    }

    @Override
    public final void onSkuDetails(SkuDetails skuDetails) {
        // The manager is passed first and the details second, in the handler's argument order.
        this.purchaseActivity.onYearlySkuUpdate(this.purchaseManager, skuDetails);
    }
}

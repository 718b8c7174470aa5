/*
 * A billing-library SKU details listener that forwards the billing result and details list to
 * PurchaseManager.deliverAllSkuDetails, together with the callback captured at construction.
 */
package com.android.cts.squarehomepro;

import java.util.List;

public final class PurchasesUpdatedForwarder implements com.android.billingclient.api.SkuDetailsResponseListener {
    public final PurchaseManager.SkuDetailsCallback callback;

    public PurchasesUpdatedForwarder(PurchaseManager.SkuDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onSkuDetailsResponse(com.android.billingclient.api.BillingResult result, List list) {
        PurchaseManager.deliverAllSkuDetails(this.callback, result, list);
    }
}

package com.android.cts.squarehomepro;

import java.util.List;

/**
 * Passes the listener, result and list unchanged to PurchaseManager.deliverFirstSkuDetails and adds no logic
 * of its own.
 */
public final class PurchasesUpdateForwarder implements com.android.billingclient.api.SkuDetailsResponseListener {
    public final PurchaseManager.SkuDetailsCallback listener;

    public PurchasesUpdateForwarder(PurchaseManager.SkuDetailsCallback skuDetailsCallback) {
        listener = skuDetailsCallback;
    }

    @Override
    public final void onSkuDetailsResponse(com.android.billingclient.api.BillingResult result, List list) {
        PurchaseManager.deliverFirstSkuDetails(listener, result, list);
    }
}

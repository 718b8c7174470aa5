/*
 * Captures a PurchaseActivity, a PurchaseManager and one SkuDetails from the Play Billing library,
 * so that running this task calls onYearlyPriceUpdate with the manager and the details. Running it
 * again repeats the same call with the same captured objects.
 */
package com.android.cts.squarehomepro;

public final class PurchaseFlowRunnable implements Runnable {
    public final com.android.cts.squarehomepro.PurchaseActivity activity;
    public final com.android.cts.squarehomepro.PurchaseManager callback;
    public final com.android.billingclient.api.SkuDetails skuDetails;

    public PurchaseFlowRunnable(com.android.cts.squarehomepro.PurchaseActivity activity, com.android.cts.squarehomepro.PurchaseManager callback, com.android.billingclient.api.SkuDetails skuDetails) {
        super();
        this.activity = activity;
        this.callback = callback;
        this.skuDetails = skuDetails;
    }

    @Override
    public final void run() {
        this.activity.onYearlyPriceUpdate(this.callback, this.skuDetails);
    }

}

/*
 * Runnable that, when run, calls onLifetimePriceUpdate on the captured PurchaseActivity with the
 * PurchaseManager and billing-library SkuDetails it was built with; all three references are fixed
 * at construction.
 */
package com.android.cts.squarehomepro;

import com.android.billingclient.api.SkuDetails;

/** Functional interface forwarder for void Runnable.run(). */
public final class PurchaseRunnable implements Runnable {
    public final PurchaseActivity activity;
    public final PurchaseManager product;
    public final SkuDetails skuDetails;

    public PurchaseRunnable(final PurchaseActivity activity, final PurchaseManager product, final SkuDetails skuDetails) {
        this.activity = activity;
        this.product = product;
        this.skuDetails = skuDetails;
    }

    @Override
    public final void run() {
        this.activity.onLifetimePriceUpdate(this.product, this.skuDetails);
    }
}

/*
 * Relays SKU details from a PurchaseManager query to PurchaseActivity.onLifetimeSkuUpdate. It
 * passes along the PurchaseManager captured at construction as well.
 */
package com.android.cts.squarehomepro;

import com.android.billingclient.api.SkuDetails;

public final class PurchaseSkuDetailsListener implements PurchaseManager.SkuDetailsCallback {
	public final PurchaseActivity activity;
	public final PurchaseManager billing;

	public PurchaseSkuDetailsListener(PurchaseActivity activity, PurchaseManager billing) {
		this.activity = activity;
		this.billing = billing;
	}

	@Override
	public final void onSkuDetails(SkuDetails skuDetails) {
		activity.onLifetimeSkuUpdate(billing, skuDetails);
	}
}

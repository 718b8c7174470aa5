/*
 * Click callback that forwards the clicked view to onOldKeyClick of the PurchaseActivity captured
 * at construction.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class PurchaseClickListener2 implements View.OnClickListener {
    public final PurchaseActivity purchaseActivity;

    public PurchaseClickListener2(PurchaseActivity purchaseActivity) {
        this.purchaseActivity = purchaseActivity;
    }

    @Override
    public final void onClick(View v) {
        this.purchaseActivity.onOldKeyClick(v);
    }
}

/*
 * Click listener that calls onLifetimeClick with the clicked view on the PurchaseActivity it was
 * created for.
 */
package com.android.cts.squarehomepro;

public final class PurchaseClickListener implements android.view.View.OnClickListener {
    public final com.android.cts.squarehomepro.PurchaseActivity activity;

    public PurchaseClickListener(com.android.cts.squarehomepro.PurchaseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View view) {
        this.activity.onLifetimeClick(view);
    }

}

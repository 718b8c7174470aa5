/*
 * Dialog click listener that forwards the dialog and the clicked button or item index unchanged to
 * the purchase dialog fragment's onPurchaseClicked.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final CommonUtils.PurchaseDialogFragment listener;

    public DialogClickListener(CommonUtils.PurchaseDialogFragment fragment) {
        listener = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        listener.onPurchaseClicked(dialogInterface, i);
    }
}

/*
 * Dialog show listener that, when the dialog appears, calls onFingerprintOk on the stored
 * MainActivity with the stored Runnable and the shown dialog.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class ShowCallback implements DialogInterface.OnShowListener {
    public final MainActivity mainActivity;
    public final Runnable runnable;

    public ShowCallback(MainActivity mainActivity, Runnable runnable) {
        this.mainActivity = mainActivity;
        this.runnable = runnable;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        this.mainActivity.onFingerprintOk(this.runnable, dialogInterface);
    }
}

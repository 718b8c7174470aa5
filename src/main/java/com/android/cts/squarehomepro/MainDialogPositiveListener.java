/*
 * Dialog click listener that passes the dialog and clicked button value to onResetConfirmed on the
 * stored MainActivity each time it fires.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class MainDialogPositiveListener implements DialogInterface.OnClickListener {
    public final MainActivity mainActivity;

    public MainDialogPositiveListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.mainActivity.onResetConfirmed(dialogInterface, i);
    }
}

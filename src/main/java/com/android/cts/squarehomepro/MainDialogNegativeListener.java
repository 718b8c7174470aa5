/*
 * Dialog click listener that passes the dialog and clicked button value to onClearAllClicked on
 * the stored MainActivity each time it fires.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class MainDialogNegativeListener implements DialogInterface.OnClickListener {
    public final MainActivity mainActivity;

    public MainDialogNegativeListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.mainActivity.onClearAllClicked(dialogInterface, i);
    }
}

/*
 * Dialog click listener that passes its confirm action, the dialog and the clicked button code to
 * the activity's onPasswordOk.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Runnable onConfirmAction;

    public MainDialogClickListener(MainActivity mainActivity, Runnable runnable) {
        this.activity = mainActivity;
        this.onConfirmAction = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i2) {
        this.activity.onPasswordOk(this.onConfirmAction, dialogInterface, i2);
    }
}

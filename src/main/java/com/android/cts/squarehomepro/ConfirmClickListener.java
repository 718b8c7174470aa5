/*
 * Dialog button callback that forwards to AppSettings.handleConfirm with the MainActivity, flag
 * and index fixed at construction, plus the dialog and pressed button.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean flag;
    public final int index;

    public ConfirmClickListener(MainActivity activity, boolean flag, int index) {
        this.activity = activity;
        this.flag = flag;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppSettings.handleConfirm(this.activity, this.flag, this.index, dialog, which);
    }
}

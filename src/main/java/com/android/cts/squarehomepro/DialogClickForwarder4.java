/*
 * Dialog click listener that hands every click, with the dialog and the which value from the
 * platform, to onRemoveDismiss of the captured DialogController.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

/** Functional interface forwarder for void DialogInterface.OnClickListener.onClick(DialogInterface, int). */
public final class DialogClickForwarder4 implements DialogInterface.OnClickListener {
    public final DialogController controller;

    public DialogClickForwarder4(final DialogController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.controller.onRemoveDismiss(dialog, which);
    }
}

/*
 * Dialog click listener that sends every click, with its dialog and the index of the chosen button
 * or item, to onOkClicked of the captured PhotoSlideTile.OptionsDialogFragment.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

/** Functional interface forwarder for void DialogInterface.OnClickListener.onClick(DialogInterface, int). */
public final class ChoiceDialogClickForwarder implements DialogInterface.OnClickListener {
    public final PhotoSlideTile.OptionsDialogFragment choiceDialog;

    public ChoiceDialogClickForwarder(final PhotoSlideTile.OptionsDialogFragment choiceDialog) {
        this.choiceDialog = choiceDialog;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.choiceDialog.onOkClicked(dialog, which);
    }
}

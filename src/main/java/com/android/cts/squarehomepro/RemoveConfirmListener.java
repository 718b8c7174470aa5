/*
 * Dialog click listener that sends each click to onChoiceConfirmed on the captured
 * DialogChoiceHandler, putting the string value fixed at construction before the dialog and the
 * which value.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

/** Functional interface forwarder for void DialogInterface.OnClickListener.onClick(DialogInterface, int). */
public final class RemoveConfirmListener implements DialogInterface.OnClickListener {
    public final DialogChoiceHandler owner;
    public final String value;

    public RemoveConfirmListener(final DialogChoiceHandler owner, final String value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.owner.onChoiceConfirmed(this.value, dialog, which);
    }
}

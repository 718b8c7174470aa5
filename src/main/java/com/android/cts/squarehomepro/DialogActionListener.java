/*
 * Dialog click listener that forwards each click to DialogChoiceHandler.onChoice, along with the
 * string captured at construction, the dialog and the clicked button or item index.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final DialogChoiceHandler owner;
    public final String text;

    public DialogActionListener(DialogChoiceHandler handler, String str) {
        this.owner = handler;
        this.text = str;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.owner.onChoice(this.text, dialogInterface, i);
    }
}

/*
 * Forwards a dialog button click, with its dialog and button index, to the bound options
 * fragment's onPositiveClick, keeping no other state.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final TileGroup.OptionsDialogFragment listener;

    public DialogClickListener2(TileGroup.OptionsDialogFragment listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.onPositiveClick(dialog, which);
    }
}

/*
 * Dialog click listener that routes every click to
 * ClockTile.OptionsDialogFragment.onPositiveClick, whichever button was pressed; the which index
 * is forwarded without being checked.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class ConfirmClickForwarder implements DialogInterface.OnClickListener{
    public final ClockTile.OptionsDialogFragment listener;
    public ConfirmClickForwarder(ClockTile.OptionsDialogFragment listener){
        this.listener = listener;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which){
        listener.onPositiveClick(dialog, which);
    }
}

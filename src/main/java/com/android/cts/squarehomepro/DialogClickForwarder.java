/*
 * Dialog click listener that hands every click, with its dialog and button index, to
 * MainActivity.PraiseDialog.onDialogClick, leaving any per-button handling to that method.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class DialogClickForwarder implements DialogInterface.OnClickListener{
    public final MainActivity.PraiseDialog handler;
    public DialogClickForwarder(MainActivity.PraiseDialog handler){
        this.handler = handler;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which){
        handler.onDialogClick(dialog, which);
    }
}

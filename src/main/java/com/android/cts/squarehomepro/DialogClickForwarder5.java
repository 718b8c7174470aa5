/*
 * Routes a dialog button click to MainActivity.AdminDialog.onButtonClick, passing the dialog
 * interface and the button index through unchanged.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class DialogClickForwarder5 implements DialogInterface.OnClickListener
{
    public final MainActivity.AdminDialog dialog;

    public DialogClickForwarder5(MainActivity.AdminDialog adminDialog)
    {
        this.dialog = adminDialog;
    }

    public final void onClick(DialogInterface dialogInterface, int i)
    {
        this.dialog.onButtonClick(dialogInterface, i);
    }
}

/*
 * Routes a dialog button press to the OptionsDlgFragment given at construction, passing the dialog
 * and button on to its onOkClicked.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class DialogClickListener3 implements DialogInterface.OnClickListener {
    public final TileAppWidget.OptionsDlgFragment listener;

    public DialogClickListener3(TileAppWidget.OptionsDlgFragment listener) {
        this.listener=listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        this.listener.onOkClicked(dialog, which);
    }
}

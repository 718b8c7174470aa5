/*
 * A dialog button listener that hands the dialog and the pressed button value to the tag popup's
 * add-tag confirmation handler.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class NewTagDialogListener implements DialogInterface.OnClickListener {
    public final TagPopupLayout tagPopupLayout;

    public NewTagDialogListener(TagPopupLayout tagPopupLayout) {
        this.tagPopupLayout = tagPopupLayout;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.tagPopupLayout.onAddTagConfirmed(dialogInterface, i);
    }
}

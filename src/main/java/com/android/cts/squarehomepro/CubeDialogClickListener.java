/*
 * Routes a dialog button click to DialogController's OptionsDialogFragment, passing the dialog and
 * the button index unchanged to onPositiveClick.
 */
package com.android.cts.squarehomepro;

public final class CubeDialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final com.android.cts.squarehomepro.DialogController.OptionsDialogFragment owner;

    public CubeDialogClickListener(com.android.cts.squarehomepro.DialogController.OptionsDialogFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        this.owner.onPositiveClick(dialog, which);
    }

}

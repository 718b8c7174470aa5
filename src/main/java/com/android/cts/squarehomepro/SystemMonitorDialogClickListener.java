/*
 * Routes a dialog button click to the system monitor tile's options dialog, passing the dialog and
 * the button index unchanged to its onPositive method.
 */
package com.android.cts.squarehomepro;

public final class SystemMonitorDialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final com.android.cts.squarehomepro.SystemMonitorTile.SystemMonitorOptionsDialog owner;

    public SystemMonitorDialogClickListener(com.android.cts.squarehomepro.SystemMonitorTile.SystemMonitorOptionsDialog owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        this.owner.onPositive(dialog, which);
    }

}

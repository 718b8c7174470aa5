/*
 * Dialog click listener that stores the list row (view and position) a dialog was opened for. It
 * passes that row, the dialog and the clicked button or item index unchanged to the backup
 * management activity's onItemDialogClick.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;
import android.view.View;

public final class BackupDialogClickListener implements DialogInterface.OnClickListener {

    public final BackupManagementActivity listener;
    public final View view;
    public final int position;

    public BackupDialogClickListener(BackupManagementActivity listener,
                              View view, int position) {
        this.listener = listener;
        this.view = view;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.listener.onItemDialogClick(this.view, this.position, dialogInterface, i);
    }
}

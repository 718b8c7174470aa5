/*
 * Runnable that passes its captured ProgressDialog to RestoreBackupTask.dismissDialog, so the
 * dismissal can be queued for later.
 */
package com.android.cts.squarehomepro;

import android.app.ProgressDialog;

public final class DismissDialogRunnable implements Runnable {
    public final ProgressDialog progressDialog;

    public DismissDialogRunnable(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        RestoreBackupTask.dismissDialog(this.progressDialog);
    }
}

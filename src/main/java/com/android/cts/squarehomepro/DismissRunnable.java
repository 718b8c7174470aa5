/*
 * Runnable that holds a ProgressDialog and, when run, passes it to
 * BackupManagementActivity.RestoreBackupTask.access$200.
 */
package com.android.cts.squarehomepro;

import android.app.ProgressDialog;

public final class DismissRunnable implements Runnable {

	public final ProgressDialog dialog;

	public DismissRunnable(final ProgressDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		BackupManagementActivity.RestoreBackupTask.access$200(dialog);
	}
}

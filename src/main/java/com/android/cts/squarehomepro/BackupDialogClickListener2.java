/*
 * Forwards every dialog button click, with the dialog and the pressed button index, to the
 * activity's onDialogButtonClick.
 */
package com.android.cts.squarehomepro;

import android.content.DialogInterface;

public final class BackupDialogClickListener2 implements DialogInterface.OnClickListener {
	public final BackupManagementActivity activity;

	public BackupDialogClickListener2(BackupManagementActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.onDialogButtonClick(dialog, which);
	}
}

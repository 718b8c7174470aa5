/*
 * Carries a list position into a text-input callback, so the entered name reaches the activity's
 * onNameEntered together with that position.
 */
package com.android.cts.squarehomepro;

public final class BackupNameCallback implements CommonUtils.TextResultListener {
	public final BackupManagementActivity activity;

	public final int position;

	public BackupNameCallback(BackupManagementActivity activity, int position) {
		this.activity = activity;
		this.position = position;
	}

	@Override
	public final void onResult(String newName) {
		activity.onNameEntered(position, newName);
	}
}

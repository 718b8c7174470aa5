/*
 * Adapts BackupWorker.handleFile to the FileFilter2 callback. Each file offered is passed along
 * with the stored file and progress dialog, and handleFile's answer decides acceptance.
 */
package com.android.cts.squarehomepro;

import android.app.ProgressDialog;

import java.io.File;

public final class BackupFileFilter implements CommonUtils.FileFilter2 {

	public final BackupWorker activity;
	public final File file;
	public final ProgressDialog dialog;

	public BackupFileFilter(BackupWorker activity, File file, ProgressDialog dialog) {
		this.activity = activity;
		this.file = file;
		this.dialog = dialog;
	}

	@Override
	public final boolean accept(File file) {
		return activity.handleFile(this.file, dialog, file);
	}
}

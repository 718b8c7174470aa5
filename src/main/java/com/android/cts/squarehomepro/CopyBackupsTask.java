/*
 * Copies old backups into the backup directory, one for each directory entry of a picked folder,
 * keeping the same names. A progress dialog shows a running count in its title and each file as it
 * is copied. The loop checks the activity's shared cancelled flag before each backup, and the copy
 * callback returns its negation, so a cancel ends the run. A failed copy has its partial folder
 * deleted. After every copied folder, the UI thread reloads the activity's list.
 */
package com.android.cts.squarehomepro;

import android.app.ProgressDialog;

import java.io.File;
import java.util.Locale;

class CopyBackupsTask implements CommonUtils.ProgressListener {
    final BackupManagementActivity activity;
    final androidx.documentfile.provider.DocumentFile[] backups;
    final String taskTitle;

    CopyBackupsTask(BackupManagementActivity activity, androidx.documentfile.provider.DocumentFile[] backups, String taskTitle) {
        this.activity = activity;
        this.backups = backups;
        this.taskTitle = taskTitle;
    }

    static void setProgressTitle(ProgressDialog dialog, String title, int index, int total) {
        // The index is zero-based, so index 0 of 3 appends "(1/3)".
        dialog.setTitle(title + String.format(Locale.ENGLISH, "(%d/%d)", index + 1, total));
    }

    @Override
    public void onDialogCancel() {
        activity.cancelled = true;
    }

    @Override
    public void onBackgroundTask(ProgressDialog dialog) {
        final int total = backups.length;
        for (int i = 0; i < backups.length; i++) {
            if (activity.cancelled) break;

            final int index = i;
            activity.listView.post(() -> setProgressTitle(dialog, taskTitle, index, total));

            androidx.documentfile.provider.DocumentFile backup = backups[i];
            // Entries that are not directories are skipped.
            if (backup.isDirectory()) {
                File target = new File(UiUtils.getBackupDir(activity.getApplication()), backup.getName());
                if (!CommonUtils.copyDocumentTree(activity.getApplication(), backup, target, (from, curTo) -> postCopyProgress(dialog, from, curTo))) {
                    CommonUtils.deleteRecursively(target, null, null);
                }
                activity.listView.post(this::refreshList);
            }
        }
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    //region progress file listener

    private void setCopyingMessage(ProgressDialog dialog, File curFile) {
        // The message shows the path relative to the backup directory.
        dialog.setMessage(activity.getString(R.string.copying, curFile.getAbsolutePath().substring(UiUtils.getBackupDir(activity.getApplication()).getAbsolutePath().length())));
    }

    private boolean postCopyProgress(ProgressDialog dialog, androidx.documentfile.provider.DocumentFile from, File curTo) {
        AppSettings2.getInstance(activity.getActivity2()).getHandler().post(() -> setCopyingMessage(dialog, curTo));

        return !activity.cancelled;
    }

    private void refreshList() {
        activity.listView.prepareAnimation();
        activity.reloadBackups();
        activity.adapter.notifyDataSetChanged();
    }
    //endregion
}

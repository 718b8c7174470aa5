/*
 * Deletes a list of backup folders one by one behind a progress dialog that cannot be cancelled.
 * For each folder the title shows its count, and each deleted file updates the message. A fully
 * removed folder is then dropped from the activity's backupFiles on the UI thread, which also
 * refreshes the adapter and the empty state. Folders whose deletion fails stay in the list.
 */
package com.android.cts.squarehomepro;

import android.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

class DeleteBackupsTask implements CommonUtils.ProgressListener {
    final BackupManagementActivity activity;
    final ArrayList files;
    final String taskTitle;

    DeleteBackupsTask(BackupManagementActivity activity, ArrayList<File> files, String taskTitle) {
        this.activity = activity;
        this.files = files;
        this.taskTitle = taskTitle;
    }

    static void setProgressTitle(ProgressDialog dialog, String title, int index, ArrayList files) {
        // Uses index + 1, so the first of two folders shows "(1/2)".
        dialog.setTitle(title + String.format(Locale.ENGLISH, "(%d/%d)", index + 1, files.size()));
    }

    @Override
    public void onDialogCancel() {

    }

    @Override
    public void onBackgroundTask(ProgressDialog dialog) {
        for (int i = 0; i < files.size(); i++) {
            final int index = i;
            activity.listView.post(() -> setProgressTitle(dialog, taskTitle, index, files));

            File curDir = (File) files.get(i);
            if (CommonUtils.deleteRecursively(curDir, null, curFile -> postDeleteProgress(curDir, dialog, curFile))) {
                activity.listView.post(() -> removeDeleted(curDir));
            }
        }
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    //region progress file listener

    private void setDeletingMessage(ProgressDialog dialog, File curFile, int offset) {
        dialog.setMessage(activity.getString(R.string.deleting, curFile.getAbsolutePath().substring(offset)));
    }

    private boolean postDeleteProgress(File from, ProgressDialog dialog, File curFile) {
        // The offset trims the folder's own path, so the message shows the path inside it.
        final int offset = from.getAbsolutePath().length();

        AppSettings2.getInstance(activity.getApplicationContext()).getHandler().post(() -> setDeletingMessage(dialog, curFile, offset));

        return true;
    }

    private void removeDeleted(File curDir) {
        activity.listView.prepareAnimation();
        activity.backupFiles.remove(curDir);
        activity.adapter.notifyDataSetChanged();
        activity.updateEmptyState();
    }

    //endregion
}

/*
 * Captures a progress dialog, file and index at construction and, when run, hands all three to the
 * owning DeleteBackupsTask's updateProgress, so the update can be queued as a Runnable.
 */
package com.android.cts.squarehomepro;

public final class BackupProgressTask implements Runnable
{
   public final BackupManagementActivity.DeleteBackupsTask owner;
   public final android.app.ProgressDialog progressDialog;
   public final java.io.File file;
   public final int index;

   public BackupProgressTask(BackupManagementActivity.DeleteBackupsTask owner, android.app.ProgressDialog dialog, java.io.File file, int index)
   {
      this.owner = owner;
      this.progressDialog = dialog;
      this.file = file;
      this.index = index;
   }

   @Override
   public void run()
   {
      owner.updateProgress(progressDialog, file, index);
   }
}

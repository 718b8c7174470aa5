/*
 * Runnable that carries a progress dialog, a message, an index and an item list, all fixed at
 * construction. When run, it passes all four unchanged to
 * BackupManagementActivity.DeleteBackupsTask.deleteSelected.
 */
package com.android.cts.squarehomepro;

import android.app.ProgressDialog;

import java.util.ArrayList;

public final class ProgressRunnable implements Runnable {
   public final ProgressDialog dialog;
   public final String message;
   public final int index;
   public final ArrayList items;

   public ProgressRunnable(final ProgressDialog dialog, final String message, final int index, final ArrayList items) {
      this.dialog = dialog;
      this.message = message;
      this.index = index;
      this.items = items;
   }

   @Override
   public final void run() {
      BackupManagementActivity.DeleteBackupsTask.deleteSelected(this.dialog, this.message, this.index, this.items);
   }
}

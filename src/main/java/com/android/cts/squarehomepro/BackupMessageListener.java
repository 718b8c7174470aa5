package com.android.cts.squarehomepro;

/**
 * Hands the text result to the backup activity's startBackupNamed.
 */
public final class BackupMessageListener implements CommonUtils.TextResultListener
{
   public final BackupManagementActivity activity;

   public BackupMessageListener(BackupManagementActivity activity)
   {
      this.activity = activity;
   }

   @Override
   public void onResult(String resultText)
   {
      activity.startBackupNamed(resultText);
   }
}

/*
 * Forwards a text result to the static BackupManagementActivity.onTextResult, passing the activity
 * captured at construction as its first argument.
 */
package com.android.cts.squarehomepro;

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
      BackupManagementActivity.onTextResult(activity, resultText);
   }
}

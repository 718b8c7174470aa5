/*
 * Defers a tablet-mode padding pass: run fetches the activity's preferences through
 * AppSettings.getPrefs at execution time and applies padding with them.
 */
package com.android.cts.squarehomepro;

/**
 * Runs AppSettings.applyTabletModePadding on the captured activity when executed.
 */
public final class ActivityCallbackTask implements Runnable
{
   public final android.app.Activity activity;

   public ActivityCallbackTask(android.app.Activity activity)
   {
      this.activity = activity;
   }

   @Override
   public void run()
   {
      AppSettings.applyTabletModePadding(activity, AppSettings.getPrefs(activity));
   }
}

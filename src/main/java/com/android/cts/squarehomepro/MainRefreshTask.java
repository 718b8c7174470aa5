/*
 * Runnable that calls MainActivity.restartFromMenu on the captured activity when it is executed.
 */
package com.android.cts.squarehomepro;

public final class MainRefreshTask implements Runnable
{
   public final MainActivity activity;

   public MainRefreshTask(MainActivity activity)
   {
      this.activity = activity;
   }

   @Override
   public void run()
   {
      activity.restartFromMenu();
   }
}

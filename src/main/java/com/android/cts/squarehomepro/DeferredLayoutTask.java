/*
 * Holds a drawer tile holder and its AppInfo so that AppDrawerView.launchItemEvent can be run for
 * them later, when this Runnable executes.
 */
package com.android.cts.squarehomepro;

public final class DeferredLayoutTask implements Runnable
{
   public final AppDrawerView owner;
   public final AppDrawerView.TileHolder target;
   public final AppInfo data;

   public DeferredLayoutTask(AppDrawerView owner, AppDrawerView.TileHolder target, AppInfo data)
   {
      this.owner = owner;
      this.target = target;
      this.data = data;
   }

   @Override
   public void run()
   {
      owner.launchItemEvent(target, data);
   }
}

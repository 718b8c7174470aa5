package com.android.cts.squarehomepro;

/**
 * Runnable that later calls the owner's launchItemEvent for the captured holder and item.
 */
public final class DeferredLayoutTask implements Runnable
{
   public final AppDrawerScreen owner;
   public final AppDrawerScreen.TileViewHolder target;
   public final LauncherItem data;

   public DeferredLayoutTask(AppDrawerScreen owner, AppDrawerScreen.TileViewHolder target, LauncherItem data)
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

/*
 * When run, calls the static TileEventCalendar.refreshWidget with the captured tile as its
 * argument.
 */
package com.android.cts.squarehomepro;

public final class PopupRunnable implements Runnable
{
   public final TileEventCalendar owner;

   public PopupRunnable(TileEventCalendar owner)
   {
      this.owner = owner;
   }

   @Override
   public void run()
   {
      TileEventCalendar.refreshWidget(owner);
   }
}

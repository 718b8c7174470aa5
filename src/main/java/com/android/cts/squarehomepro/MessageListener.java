/*
 * Receives a string from LaunchTargetHelper and passes it to
 * TileAppWidget.onLongClickActionChanged on the owning widget tile.
 */
package com.android.cts.squarehomepro;

public final class MessageListener implements LaunchTargetHelper.StringCallback
{
   public final TileAppWidget owner;

   public MessageListener(TileAppWidget owner)
   {
      this.owner = owner;
   }

   @Override
   public void onResult(String longClickAction)
   {
      owner.onLongClickActionChanged(longClickAction);
   }
}

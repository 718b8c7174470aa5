/*
 * Wraps a tile and an intent as a MainActivity.Action; run launches the intent through
 * TileThumbnail.launchIntent and returns that call's boolean result.
 */
package com.android.cts.squarehomepro;

public final class IntentLaunchTask implements MainActivity.Action
{
   public final TileThumbnail tile;
   public final android.content.Intent intent;

   public IntentLaunchTask(TileThumbnail tile, android.content.Intent intent)
   {
      this.tile = tile;
      this.intent = intent;
   }

   @Override
   public boolean run()
   {
      return tile.launchIntent(intent);
   }
}

/*
 * Runnable that, when executed, calls the static TileThumbnail.relayout on the thumbnail captured
 * at construction.
 */
package com.android.cts.squarehomepro;

public final class TileThumbnailTask implements Runnable
{
   public final TileThumbnail thumbnail;

   public TileThumbnailTask(TileThumbnail thumbnail)
   {
      this.thumbnail = thumbnail;
   }

   @Override
   public void run()
   {
      TileThumbnail.relayout(thumbnail);
   }
}

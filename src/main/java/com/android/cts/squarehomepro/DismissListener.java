/*
 * Reports a dialog dismissal to TileAppWidget.onOptionsDialogDismissed, passing the dismissed
 * dialog through, for the widget tile given at construction.
 */
package com.android.cts.squarehomepro;

public final class DismissListener implements android.content.DialogInterface.OnDismissListener
{
   public final TileAppWidget owner;

   public DismissListener(TileAppWidget owner)
   {
      this.owner = owner;
   }

   @Override
   public void onDismiss(android.content.DialogInterface dialog)
   {
      owner.onOptionsDialogDismissed(dialog);
   }
}

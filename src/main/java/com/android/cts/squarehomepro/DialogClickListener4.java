/*
 * Forwards each dialog button click, with the dialog and the which code unchanged, to onConfirm on
 * the TileEventCalendar.OptionsDialogFragment given at construction.
 */
package com.android.cts.squarehomepro;

public final class DialogClickListener4 implements android.content.DialogInterface.OnClickListener
{
   public final TileEventCalendar.OptionsDialogFragment owner;

   public DialogClickListener4(TileEventCalendar.OptionsDialogFragment owner)
   {
      this.owner = owner;
   }

   @Override
   public void onClick(android.content.DialogInterface dialog, int which)
   {
      owner.onConfirm(dialog, which);
   }
}

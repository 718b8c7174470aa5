/*
 * Passes each button click of a dialog, with the dialog and the which code, to
 * PurchaseActivity.onSubscriptionDialogOk.
 */
package com.android.cts.squarehomepro;

public final class PurchaseDialogListener implements android.content.DialogInterface.OnClickListener
{
   public final PurchaseActivity activity;

   public PurchaseDialogListener(PurchaseActivity activity)
   {
      this.activity = activity;
   }

   @Override
   public void onClick(android.content.DialogInterface dialog, int which)
   {
      activity.onSubscriptionDialogOk(dialog, which);
   }
}

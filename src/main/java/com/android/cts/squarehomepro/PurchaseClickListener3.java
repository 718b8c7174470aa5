/*
 * Routes each click on its view to PurchaseActivity.onYearlyClick, passing the clicked view along.
 */
package com.android.cts.squarehomepro;

public final class PurchaseClickListener3 implements android.view.View.OnClickListener
{
   public final PurchaseActivity activity;

   public PurchaseClickListener3(PurchaseActivity activity)
   {
      this.activity = activity;
   }

   @Override
   public void onClick(android.view.View view)
   {
      activity.onYearlyClick(view);
   }
}

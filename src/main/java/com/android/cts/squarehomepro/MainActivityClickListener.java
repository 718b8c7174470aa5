/*
 * Sends every click on the view it is attached to to MainActivity.onRemoveClicked of the activity
 * captured at construction.
 */
package com.android.cts.squarehomepro;

public final class MainActivityClickListener implements android.view.View.OnClickListener
{
   public final MainActivity activity;

   public MainActivityClickListener(MainActivity activity)
   {
      this.activity = activity;
   }

   @Override
   public void onClick(android.view.View view)
   {
      activity.onRemoveClicked(view);
   }
}
